/*
 * Registers the device with Google Cloud Messaging and reports the token, or a notActive marker
 * after unregistering, to the server's push-token callback, keeping the last reported value in
 * shared preferences. The client, isActive and isRegist are static and shared by all instances.
 * pluginInitialize must create the client first, or regist and unregist do nothing. Both work on
 * background threads and end in registConnection, which posts only for a stored uid and a changed
 * token, and updates isActive only after a response. The first URL containing /customers/main
 * force-registers an active device once.
 */
package jp.co.evrira.examrai.push;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.co.evrira.examrai.util.UtilPlugin;

import org.apache.cordova.CordovaPlugin;

public class PushPlugin extends CordovaPlugin {
	/**
	 * Sent as device_token with active_flag=0, then stored as key_push_token; pluginInitialize
	 * reads it back to restore isActive.
	 */
	private final static String NOTACTIVE = "notActive";

	private static GoogleCloudMessaging gcm;

	/**
	 * Latches after the first matching URL, so the forced re-registration runs once per process.
	 */
	private static boolean isRegist = false;
	private static boolean isActive = false;

	private static void registConnection(String newRegid) {
		String uid = UtilPlugin.getItem("key_login_uid");
		String oldRegid = UtilPlugin.getItem("key_push_token");

		// A missing stored token counts as "", so the first real token is sent when a uid exists.
		if (oldRegid == null) {
			oldRegid = "";
		}
		// A null token means GCM registration failed, so nothing is reported.
		if (newRegid == null) {
			return;
		}

		if (uid == null || oldRegid.equals(newRegid)) {
			return;
		}

		// Example: unregist passes NOTACTIVE, giving active_flag=0; any GCM token gives 1.
		final boolean active = !newRegid.equals(NOTACTIVE);
		StringBuilder sb = new StringBuilder();
		sb.append("platform=android");
		sb.append("&uid=" + uid);
		sb.append("&active_flag=" + (active ? 1 : 0));
		sb.append("&device_token=" + newRegid);

		UtilPlugin.httpRequest("/callbacks/push_token", sb.toString(), new UtilPlugin.httpRequestCallback() {

			@Override
			public void run(String buff) {
				// A null buff means the request failed, so the state and stored token stay as they
				// were and a later call tries again.
				if (buff != null) {
					isActive = active;
					UtilPlugin.setItem("key_push_token", newRegid);
				}
			}
		});
	}

	public static void regist() {
		regist(false);
	}

	private static void regist(boolean isForce) {

		// Without force, an already active device is not registered again.
		if (!isForce && isActive) {
			return;
		}

		// The client is null when Play services were unavailable at init, or after onDestroy.
		if (gcm == null) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				String regid = null;
				String sender_id = "YOUR_GCM_SENDER_ID";
				try {
					// register blocks on the network, hence the thread; on an exception regid
					// stays null.
					regid = gcm.register(sender_id);

				} catch (Exception e) {
					e.printStackTrace();
				}
				registConnection(regid);
			}
		}).start();
	}

	public static void unregist() {
		unregist(false);
	}

	private static void unregist(boolean isForce) {

		if (!isForce && !isActive) {
			return;
		}

		if (gcm == null) {
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					gcm.unregister();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// NOTACTIVE is reported even when unregister threw.
				registConnection(NOTACTIVE);
			}
		}).start();
	}

	public static boolean checkActive() {
		return isActive;
	}

	@Override
	protected void pluginInitialize() {
		// Because gcm is static, only an instance that finds no client runs the availability
		// check.
		if (PushPlugin.gcm == null) {
			//Google PlayServiceの利用可能チェック
			int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(cordova.getActivity());
			if (result != ConnectionResult.SUCCESS) {
				// A recoverable error only shows a one-button dialog; the client stays null, so
				// push calls do nothing.
				if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
					DialogFragment dialog = new DialogFragment() {
						@Override
						public Dialog onCreateDialog(Bundle savedInstanceState) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle("Google Play\u958b\u767a\u8005\u30b5\u30fc\u30d3\u30b9\u3092\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3057\u3066\u304f\u3060\u3055\u3044");
							builder.setMessage("\u3053\u306e\u30a2\u30d7\u30ea\u306e\u5168\u6a5f\u80fd\u3092\u697d\u3057\u3080\u306b\u306fGoogle Play\u958b\u767a\u8005\u30b5\u30fc\u30d3\u30b9\u306e\u6700\u65b0\u7248\u3092\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3059\u308b\u5fc5\u8981\u304c\u3042\u308a\u307e\u3059\u3002");
							builder.setPositiveButton("\u306f\u3044", null);
							return builder.create();
						}
					};
					dialog.show(cordova.getActivity().getFragmentManager(), "dialog");
				}
			} else {
				PushPlugin.gcm = GoogleCloudMessaging.getInstance(cordova.getActivity());
			}
			String regid = UtilPlugin.getItem("key_push_token");
			// The device is active unless the stored token is the sentinel; with no stored token
			// it starts active.
			isActive = regid == null || !regid.equals(NOTACTIVE);
		}
	}

	@Override
	public boolean onOverrideUrlLoading(String url) {
		if (!isRegist && url.indexOf("/customers/main") >= 0) {
			isRegist = true;
			if (isActive) { // ログイン後、一度再登録する
				// registConnection still posts nothing when the token is unchanged.
				regist(true);
			}
		}
		return false;
	}

	@Override
	public void onResume(boolean multitasking) {
		NotificationManager notificationManager = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears all of this app's notifications whenever the activity resumes.
		notificationManager.cancelAll();
	}

	@Override
	public void onDestroy() {
		if (gcm != null) {
			gcm.close();
			// Nulling lets a later pluginInitialize create a new client.
			gcm = null;
		}
	}
}
