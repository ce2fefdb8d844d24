/*
 * Gives other plugins static helpers through the one instance captured in pluginInitialize: string
 * storage in the app's default shared preferences, web view navigation relative to a base URL, and
 * form-encoded POST requests. httpRequest reads the web view's user agent and cookies on the UI
 * thread, sends the POST on a new thread, and hands the body or null to the callback back on the
 * UI thread. After a successful login post, cookies the HTTP client received are copied into the
 * web view, so both share one session.
 */
package jp.co.evrira.examrai.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UtilPlugin extends CordovaPlugin {
    /**
     * Read once at class load from the baseURL system property; changing the property later has no
     * effect.
     */
    private final static String baseURL=System.getProperty("baseURL", "http://native.example");
	/**
	 * getItem, setItem and httpRequest only log an error while this is null; loadURL has no such
	 * check and must only be called after initialization.
	 */
	private static UtilPlugin myself=null;

	@Override
	protected void pluginInitialize() {
		myself = this;
	}

	public static String getBaseUrl(){
		return baseURL;
	}

	/**
	 * Returns null both for a missing key and before the plugin is initialized.
	 */
	public static String getItem(String key){
		String ret=null;
		if(myself == null){
			Log.e("utilPlugin", "util init error");
		}else{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(myself.cordova.getActivity());
			ret = pref.getString(key, null);
		}
		return ret;
	}
	public static void setItem(String key, String value){
		if(myself == null){
			Log.e("utilPlugin", "util init error");
		}else{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(myself.cordova.getActivity());
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(key, value);
			// commit writes synchronously before returning.
			editor.commit();
		}
	}
	public static void loadURL(final String action){
		if(action.startsWith("native-command://")){
			myself.webView.pluginManager.onOverrideUrlLoading(action);
		}else{
			myself.cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					myself.webView.loadUrlIntoView(baseURL+action, false);
				}
			});
		}
	}

	/**
	 * Receives the response body, or null on any failure including a non-200 status, and runs on
	 * the UI thread.
	 */
	public interface httpRequestCallback{
		public void run(String buff);
	}
	public static void httpRequest(final String action,final String post, final httpRequestCallback callback){
		if(myself == null){
			Log.e("utilPlugin","util init error");
		}else{
			myself.cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The web view is read on the UI thread, as Android requires; only the network
					// call moves to a worker thread.
					final String userAgent = myself.webView.getSettings().getUserAgentString();
					// Forwarding the web view's cookies for baseURL sends the POST in the same
					// session.
					final String cookie = CookieManager.getInstance().getCookie(baseURL);

					new Thread(new Runnable() {
						@Override
						public void run() {
							HttpPost request=null;
							try{
								DefaultHttpClient httpClient = new DefaultHttpClient();
		
								request = new HttpPost(baseURL+action);
								StringEntity requestEntity = new StringEntity(post);
								request.setEntity(requestEntity);
		
								request.addHeader("Content-type", "application/x-www-form-urlencoded");
								request.addHeader("User-Agent", userAgent);
								request.addHeader("Cookie",cookie);

								HttpResponse httpResponse = httpClient.execute(request);
			
								int statusCode = httpResponse.getStatusLine().getStatusCode();
								// Any status other than 200, even another 2xx, becomes an
								// exception, so the callback gets null.
								if (statusCode != HttpStatus.SC_OK) {
									throw new Exception("http status NG("+statusCode+")");
								}

								// Only this exact action copies cookies back.
								if(action.equals("/customers/login_post")){
									// DefaultHttpClientで受け取ったcookieをWebViewに登録する
									CookieManager cookieManager = CookieManager.getInstance();
									List<Cookie> cookies = httpClient.getCookieStore().getCookies();
									for(Cookie cookieString : cookies){
										StringBuilder sb = new StringBuilder();
										sb.append(cookieString.getName()).append("=").append(cookieString.getValue()).append("; ");
										sb.append("domain=").append(cookieString.getDomain()).append("; ");
										sb.append("path=").append(cookieString.getPath()).append("; ");
										if(cookieString.getExpiryDate() != null){
											// Expiry becomes Max-Age in seconds from now; e.g. an
											// expiry 90,500 ms ahead gives Max-Age=90 through
											// integer division. Cookies without an expiry stay
											// session cookies.
											sb.append("Max-Age=").append((cookieString.getExpiryDate().getTime() - System.currentTimeMillis()) / 1000).append("; ");
										}
										cookieManager.setCookie(cookieString.getDomain(), sb.toString());
										CookieSyncManager.getInstance().sync();
									}
								}

								// The body is read here, before the finally block aborts the
								// request.
								final String buff = EntityUtils.toString(httpResponse.getEntity());
								myself.cordova.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(callback != null){
											callback.run(buff);
										}
									}
								});

							}catch(Exception e){
								e.printStackTrace();
								myself.cordova.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(callback != null){
											callback.run(null);
										}
									}
								});
							}finally{
								if(request != null){
									// Runs on both success and failure, releasing the connection
									// once the body has been read or the request has failed.
									request.abort();
								}
							}
						}
					}).start();
					
				}
			});
		}
	}
}
