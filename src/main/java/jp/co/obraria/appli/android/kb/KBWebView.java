/*
 * Hosts the app's web pages in a WebView and exposes a JavaScript object named "android" whose
 * methods forward page calls to WebViewController, posting some to the Cocos2d-x GL thread or the
 * UI thread. The constructor builds one WebViewCustomCache and hands the same instance to the
 * view, for clearing and key-value storage, and to KBWebViewClient, for serving resources. The
 * client intercepts requests: ".otf" URLs carrying "nativefont" are answered from the app's
 * "fonts/" assets, and other matching URLs from the custom cache. Anything not served locally
 * falls back to the default WebView loading.
 */
package jp.co.obraria.appli.android.kb;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import jp.co.obraria.appli.android.kb.lib.util.ClipboardService;
import jp.co.obraria.iab.PurchaseManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class KBWebView extends WebView {
	/**
	 * Package-private so JSBridge.recoveryIap can post work to the activity's UI thread.
	 */
	Activity activity = null;
	private WebViewController controller = null;

	private KBWebViewClient client = null;
	private WebViewCustomCache customCache = null;

	@SuppressLint("SetJavaScriptEnabled")
	public KBWebView(Context context, WebViewController controller) {
		super(context);
		// The context must be an Activity; any other context makes this cast throw
		// ClassCastException.
		activity = (Activity)context;
		this.controller = controller;

		this.getSettings().setJavaScriptEnabled(true);
		// Page script reaches the bridge as window.android and can call only its
		// @JavascriptInterface methods.
		this.addJavascriptInterface(new JSBridge(this), "android");
		this.getSettings().setUseWideViewPort(true);
		this.getSettings().setLoadWithOverviewMode(true);
		this.setWebChromeClient(new WebChromeClient());

		this.getSettings().setDomStorageEnabled(true);
		this.getSettings().setDatabaseEnabled(true);
		// Storage for the page's databases lives in the app-private "localstorage" directory.
		String databasePath = this.activity.getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();
		this.getSettings().setDatabasePath(databasePath);
		String appCachePath = this.activity.getFilesDir().getAbsolutePath();
		this.getSettings().setAppCachePath(appCachePath);
		this.getSettings().setAppCacheEnabled(true);
		this.getSettings().setAllowFileAccess(true);
		this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		// A height of 0 lets a vertical LinearLayout size this view by weight: next to a sibling
		// of weight 1 it gets 9/10 of the height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.height = 0;
		params.weight = 9f;
		this.setLayoutParams(params);
		// The cache is created before the client so that this one instance is shared by both.
		this.customCache = new WebViewCustomCache(this.activity);
		this.client = new KBWebViewClient(this);
		this.client.setWebViewCustomCache(this.customCache);
		this.setWebViewClient(this.client);
	}

	/**
	 * Deletes depth-first, children before their directory, because File.delete does not remove a
	 * non-empty directory; a missing path does nothing and failed deletes are ignored.
	 */
	private static void deleteRecursively(File dir) {
		if (dir.exists() == false) {
			return;
		}
		if (dir.isFile()) {
			dir.delete();
		} else if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; ++i) {
				deleteRecursively(files[i]);
			}
			dir.delete();
		}
	}

	@Override
	public void clearCache(boolean includeDiskFiles) {
		// The manual delete runs only above API 18 and only when disk files are to be cleared.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && includeDiskFiles) {
			// Deletes the WebView application cache left on disk.
			String path = this.activity.getFilesDir().getAbsolutePath().replace("files", "") + "app_webview/Application Cache/Cache";
			// For a files dir of /data/data/pkg/files, dropping "files" leaves /data/data/pkg/,
			// giving /data/data/pkg/app_webview/Application Cache/Cache; replace drops every
			// "files" in the path, not just the last one.
			KBWebView.deleteRecursively(new File(path));
		}
		super.clearCache(includeDiskFiles);
		// The custom cache is emptied only with the disk flag, matching the WebView's own disk
		// clearing above.
		if (includeDiskFiles) {
			this.customCache.clearCache();
		}
	}

	@SuppressLint("NewApi")
	public WebResourceResponse getCachedWebResourceResponse(WebResourceRequest request) {
		return this.customCache.getCachedWebResourceResponse(request);
	}

	public WebViewController getController() {
		return this.controller;
	}

	/**
	 * Backs the page's getNativeStorage.
	 */
	public String loadDataString(String key) {
		return this.customCache.loadDataString(key);
	}

	/**
	 * Only the back key is taken over: on release it goes to the controller and is consumed, while
	 * other keys keep the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			controller.onBackKeyReleased();
			// The page handles its own back, so the key does not go on to the activity.
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Backs the page's setNativeStorage.
	 */
	public void saveDataString(String key, String value) {
		this.customCache.saveDataString(key, value);
	}

	/**
	 * WebView calls these methods on a background thread, not the UI thread, so calls that need
	 * the GL or UI thread are posted there, and the rest call the controller directly.
	 */
	public static class JSBridge {
		/**
		 * Created once when the class loads and shared by every bridge; the page can read it back
		 * through the "iv" key.
		 */
		private static final String encryptionKey = WebViewController.createKey(0x10);
		private KBWebView webView = null;

		public JSBridge(KBWebView webView) {
			this.webView = webView;
		}

		@android.webkit.JavascriptInterface
		public void buyPoint(final String amount, final String itemId, final String count, final int paymentId, final String PGParameter) {
			Cocos2dxActivity clientObj = (Cocos2dxActivity)Cocos2dxActivity.getContext();
			clientObj.runOnGLThread(new Runnable() {

				public void run() {
					WebViewController.buyPointWithUrl(Integer.parseInt(amount), itemId, paymentId, count, PGParameter);
				}

			});
		}

		@android.webkit.JavascriptInterface
		public void cancelRecoverParameter() {
			WebViewController.cancelRecoverParameter();
		}

		@android.webkit.JavascriptInterface
		public void clearVoiceCache() {
			WebViewController.clearVoiceCache();
		}

		@android.webkit.JavascriptInterface
		public void clearWebviewCache() {
			if (WebViewController.getInstance() != null) {
				WebViewController.getInstance().clearWebviewCache();
			}
		}

		@android.webkit.JavascriptInterface
		public void completeRecoverParameter() {
			WebViewController.completeRecoverParameter();
		}

		@android.webkit.JavascriptInterface
		public void copyClipboard(final String text) {
			// The copy runs on the UI thread; a null text is ignored.
			Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {

				public void run() {
					if (text != null) {
						ClipboardService.copy(text, Cocos2dxHelper.getActivity());
					}
				}

			});
		}

		@android.webkit.JavascriptInterface
		public String getAnimationSetting() {
			return WebViewController.getAnimationSetting();
		}

		@android.webkit.JavascriptInterface
		public String getAppVersion() {
			return WebViewController.getAppVersionToWeb();
		}

		@android.webkit.JavascriptInterface
		public String getBirthday() {
			return WebViewController.getBirthdayToWeb();
		}

		/**
		 * Unknown keys return an empty string; key must not be null.
		 */
		@android.webkit.JavascriptInterface
		public String getItemFromNative(String key) {

			String value = "";
			boolean isEncryptedUuid = WebViewController.isEncryptedUuid();

			if (key.equals("iv")) {
			
				value = encryptionKey;

			} else if (key.equals("uuid")) {

				value = WebViewController.getUuidToWeb();

				if (isEncryptedUuid) {
					// The uuid gets a local-time suffix, as in "uuid__yyyyMMddHHmmss", before
					// encoding, so each call yields a different encoded value.
					String str = value + "__" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Timestamp(new Date().getTime()));
					value = WebViewController.encodeId(str, encryptionKey);
				}

			} else if (key.equals("isUuidEncrypted")) {

				// Reports as "1" or "0" whether the "uuid" key returns the encoded form.
				if (isEncryptedUuid) {
					value = "1";
				} else {
					value = "0";
				}

			} else if (key.equals("platform")) {

				value = "gl";

			}
			return value;
		}

		@android.webkit.JavascriptInterface
		public String getNativeStorage(String key) {
			// Reads from the same custom cache that setNativeStorage writes.
			return webView.loadDataString(key);
		}

		@android.webkit.JavascriptInterface
		public String getSoundSetting() {
			return WebViewController.getSoundSetting();
		}

		@android.webkit.JavascriptInterface
		public String getVibrationSetting() {
			return WebViewController.getVibrationSetting();
		}

		@android.webkit.JavascriptInterface
		public String getVoiceSetting() {
			return WebViewController.getVoiceSetting();
		}

		@android.webkit.JavascriptInterface
		public int getVoiceVolume() {
			return WebViewController.getVoiceVolume();
		}

		@android.webkit.JavascriptInterface
		public void growthpushSetTag(String tagName, String value) {
			WebViewController.growthpushSetTag(tagName, value);
		}

		@android.webkit.JavascriptInterface
		public void growthpushTrackEvent(String eventName, String value) {
			WebViewController.growthpushTrackEvent(eventName, value);
		}

		@android.webkit.JavascriptInterface
		public void hideFadeView() {
			if (WebViewController.getInstance() != null) {
				WebViewController.getInstance().hideFadeView();
			}
		}

		@android.webkit.JavascriptInterface
		public void openInBrowser(String url) {
			WebViewController.openInBrowser(url);
		}

		@android.webkit.JavascriptInterface
		public void playBGMById(int id) {
			WebViewController.playBgm(id);
		}

		@android.webkit.JavascriptInterface
		public void playOpeningMovie() {
			Cocos2dxActivity clientObj = (Cocos2dxActivity)Cocos2dxActivity.getContext();
			clientObj.runOnGLThread(new Runnable() {

				public void run() {
					WebViewController.playOpeningMovie();
				}

			});
		}

		@android.webkit.JavascriptInterface
		public void playSEById(int id) {
			WebViewController.playEffect(id);
		}

		@android.webkit.JavascriptInterface
		public void playVoice(long voiceId) {
			WebViewController.playVoice(voiceId);
		}

		@android.webkit.JavascriptInterface
		public long prepareVoiceByVoiceCodeAndURL(String voiceCode, String fileUrl) {
			return WebViewController.prepareVoiceByVoiceCodeAndURL(voiceCode, fileUrl);
		}

		@android.webkit.JavascriptInterface
		public void recoveryIap() {
			// Purchase restore is posted to the activity's UI thread.
			webView.activity.runOnUiThread(new Runnable() {

				public void run() {
					PurchaseManager.getInstance().restorePurchases();
				}

			});
		}

		@android.webkit.JavascriptInterface
		public void releaseVoice(long voiceId) {
			WebViewController.releaseVoice(voiceId);
		}

		@android.webkit.JavascriptInterface
		public void setActionLog(String category, String action, String label, String value) {
			WebViewController.setActionLog(category, action, label, value);
		}

		@android.webkit.JavascriptInterface
		public void setAdvertisementEvent(int eventId) {
			WebViewController.setAdvertisementEvent(eventId);
		}

		@android.webkit.JavascriptInterface
		public void setAnimationSetting(String params) {
			WebViewController.setAnimationSetting(params);
		}

		@android.webkit.JavascriptInterface
		public void setBirthday(final String birthday) {
			Cocos2dxActivity clientObj = (Cocos2dxActivity)Cocos2dxActivity.getContext();
			clientObj.runOnGLThread(new Runnable() {

				public void run() {
					WebViewController.saveBirthday(birthday);
				}

			});
		}

		@android.webkit.JavascriptInterface
		public void setNativeStorage(String key, String value) {
			webView.saveDataString(key, value);
		}

		@android.webkit.JavascriptInterface
		public void setSoundSetting(String params) {
			WebViewController.setSoundSetting(params);
		}

		@android.webkit.JavascriptInterface
		public void setVibrationSetting(String params) {
			WebViewController.setVibrationSetting(params);
		}

		@android.webkit.JavascriptInterface
		public void setVoiceSetting(String params) {
			WebViewController.setVoiceSetting(params);
		}

		@android.webkit.JavascriptInterface
		public void setVoiceVolume(int level) {
			WebViewController.setVoiceVolume(level);
		}

		@android.webkit.JavascriptInterface
		public void showMypage() {
			WebViewController.showMypage();
		}

		@android.webkit.JavascriptInterface
		public void showSceneCardAnim(String cardId, String cardLine1, String cardLine2) {
			String decodedLine1 = cardLine1;
			String decodedLine2 = cardLine2;

			try {
				decodedLine1 = URLDecoder.decode(cardLine1, "UTF8");
			
				try {
					decodedLine2 = URLDecoder.decode(cardLine2, "UTF8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			WebViewController.showSceneCardAnim(cardId, decodedLine1, decodedLine2);
		}

		@android.webkit.JavascriptInterface
		public void showSceneMenuPage() {
			WebViewController.showSceneMenuPage();
		}

		@android.webkit.JavascriptInterface
		public void showTrainingMapPage() {
			// The overload without an argument opens tab 0.
			WebViewController.showTrainingMapPage(0);
		}

		@android.webkit.JavascriptInterface
		public void showTrainingMapPage(int mapTab) {
			WebViewController.showTrainingMapPage(mapTab);
		}

		@android.webkit.JavascriptInterface
		public void showTrainingPage() {
			WebViewController.showTrainingPage();
		}

		@android.webkit.JavascriptInterface
		public void startLoadURL(String url) {
			WebViewController.shouldStartLoadURL(url);
		}

		@android.webkit.JavascriptInterface
		public void stopAllVoice() {
			WebViewController.stopAllVoice();
		}

		@android.webkit.JavascriptInterface
		public void stopVoice(long voiceId) {
			WebViewController.stopVoice(voiceId);
		}
	}

	static class KBWebViewClient extends WebViewClient {
		private WebViewCustomCache customCache;
		/**
		 * Markers looked for anywhere in a URL with contains, not as a parsed URI scheme.
		 */
		final String nativeCacheScheme = "nativecache";
		final String resourceDataScheme = "resourcedata";
		final KBWebView webView;
	
		public KBWebViewClient(KBWebView webView) {
			this.webView = webView;
			customCache = null;
		}
	
		/**
		 * Each finished page load hides the fade view through the controller.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			((KBWebView)view).getController().hideFadeView();
		}
	
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			WebViewController.didFailLoadWithError(errorCode, description, failingUrl);
		}
	
		/**
		 * The app's credentials go only to the host of the page that is shown; any other host is
		 * refused.
		 */
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// With no page loaded yet there is no host to compare, so the request is cancelled.
			String pageUrl = view.getUrl();
			if (pageUrl != null && host.equals(Uri.parse(pageUrl).getHost())) {
				handler.proceed("USERNAME", "PASSWORD");
			} else {
				handler.cancel();
			}
		}

		public void setWebViewCustomCache(WebViewCustomCache webViewCustomCache) {
			this.customCache = webViewCustomCache;
		}

		/**
		 * The font check comes first: a ".otf" URL whose query has "nativefont" is served from
		 * assets by its last path segment, so ".../x/Foo.otf?nativefont=1" reads "fonts/Foo.otf".
		 * A missing asset or a URL without the marker falls through to the custom cache.
		 */
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		
			if (request.getUrl().toString().contains(".otf")) {
			
				String query = request.getUrl().getQuery();
				if (query != null && query.contains("nativefont")) {
				
					String filename = "fonts/" + new File(request.getUrl().getPath()).getName();
					InputStream inputstream = null;
				
					try {
						inputstream = Cocos2dxHelper.getActivity().getAssets().open(filename);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (inputstream != null) {
						Map<String, String> additionalHeaders = new HashMap<String, String>();
						// These CORS headers let pages from any origin load the asset font.
						additionalHeaders.put("Access-Control-Allow-Methods", "GET");
						additionalHeaders.put("Access-Control-Allow-Origin", "*");
						return new WebResourceResponse("application/x-font-otf", "UTF-8", 200, "OK", additionalHeaders, inputstream);
					}
				}
			}
		
			// Non-font requests, and fonts that could not be served, are looked up in the custom
			// cache.
			WebResourceResponse response = ((KBWebView)view).getCachedWebResourceResponse(request);
		
			if (response == null) {
				// On a cache miss the default WebViewClient behaviour decides the response.
				response = super.shouldInterceptRequest(view, request);
			}
		
			return response;
		}
	
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				String[] str;
			
				try {
					// Splits at every '?': str[0] is the path and str[1] the query up to any
					// second '?'.
					str = url.split("\\?");
				} catch (PatternSyntaxException e) {
					str = null;
				}
			
				if (str != null) {
					if (url.contains(".otf")) {
						// A font is served from assets only when its query contains "nativefont";
						// otherwise default loading handles it.
						if ((str == null) || (str.length < 2) || (str[1].contains("nativefont") == false)) {
							return super.shouldInterceptRequest(view, url);
						}
					
						String filename = "fonts/" + new File(str[0]).getName();
						InputStream inputstream = null;
					
						try {
							inputstream = Cocos2dxHelper.getActivity().getAssets().open(filename);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							// Unlike the request overload, a missing font asset goes straight to
							// default loading and skips the custom cache.
							return super.shouldInterceptRequest(view, url);
						} catch (IOException e) {
							e.printStackTrace();
							return super.shouldInterceptRequest(view, url);
						}
					
						return new WebResourceResponse("application/x-font-otf", "UTF-8", inputstream);
					} else if ((str.length <= 1) || (url.contains(nativeCacheScheme) == false)) {
						if ((str.length <= 1) || (url.contains(resourceDataScheme) == false)) {
							return super.shouldInterceptRequest(view, url);
						}
					}
				
					// Items without an "=value" part are skipped, "file" replaces the name taken
					// from the path, and a later duplicate wins over an earlier one.
					String[] split = str[1].split("&");
					String filename = new File(str[0]).getName();
					String version = null;
					String type = null;
					boolean hasType = false;
				
					for (String prm : split) {
						String[] splitParam = prm.split("=");
						if (splitParam.length < 2) {
							continue;
						}
						else if (splitParam[0].equals("version")) {
							version = splitParam[1];
						}
						else if (splitParam[0].equals("type")) {
							type = splitParam[1];
						}
						else if (splitParam[0].equals("file")) {
							filename = splitParam[1];
						}
					}
				
					// The first query item decides what is needed: "resourcedata" needs a type,
					// and anything else needs a version. For example
					// "resourcedata&type=img&file=a.png" gives hasType true with filename "a.png".
					String scheme = (split.length > 0) ? split[0] : null;
					if (scheme.equals(resourceDataScheme)) {
						hasType = (type != null);
					} else {
						hasType = (version != null);
					}
				
					// Names with a ".." segment are not looked up, so the name cannot step to a
					// parent directory.
					if (hasType && !containsParentSegment(filename)) {
						InputStream inputstream = this.customCache.getInputStream(filename, version, type);
						if (inputstream != null) {
							// The MIME type is chosen by substring, checked in the order png,
							// jpeg, json; "a.png.json" gives image/png, and other names give null.
							String mimeType = null;
						
							if (filename == null) {
								mimeType = null;
							}
							else if (filename.contains(".png")) {
								mimeType = "image/png";
							}
							else if ((filename.contains(".jpg")) || (filename.contains(".jpeg"))) {
								mimeType = "image/jpeg";
							}
							else if (filename.contains(".json")) {
								mimeType = "application/json";
							}
						
							return new WebResourceResponse(mimeType, "UTF-8", inputstream);
						}
					}
				}
			}
		
			return super.shouldInterceptRequest(view, url);
		}
	
		/**
		 * Splits on '/' and '\': "a/../b" and "..\\x" return true, "..a" returns false, and null
		 * returns false.
		 */
		private static boolean containsParentSegment(String name) {
			if (name == null) {
				return false;
			}
			for (String segment : name.split("[/\\\\]")) {
				if (segment.equals("..")) {
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = true;
			Uri parseUri = Uri.parse(url);
		
			if (parseUri.getScheme().equals("mailto")) {
				try {
					Intent intent = new Intent("android.intent.action.SENDTO");
					intent.setData(parseUri);
					((Activity)view.getContext()).startActivity(intent);
				
					return result;
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}

			if (url.startsWith("application://")
				&& UtilityAndroid.getParams(url).containsKey("func")) {
					WebViewController.shouldStartLoadURL(url);
					result = true;
			}
			else {
				result = false;
			}
		
			return result;
		}
	}
}
