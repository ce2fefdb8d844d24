/*
 * A Cordova plugin that does no initialization and never intercepts URL loads.
 */
package jp.co.evrira.examrai.sound;

import org.apache.cordova.CordovaPlugin;

public class SoundPlugin extends CordovaPlugin {
	@Override
	protected void pluginInitialize() {
	}

	@Override
	public boolean onOverrideUrlLoading(String url) {
		return false;
	}
}
