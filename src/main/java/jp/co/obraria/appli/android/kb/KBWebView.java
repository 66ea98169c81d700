package jp.co.obraria.appli.android.kb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.File;

public class KBWebView extends WebView {
	Activity activity = null;
	private WebViewController controller = null;

	private KBWebView$KBWebViewClient client = null;
	private WebViewCustomCache customCache = null;

	@SuppressLint("SetJavaScriptEnabled")
	public KBWebView(Context context, WebViewController controller) {
		super(context);
		activity = (Activity)context;
		this.controller = controller;

		this.getSettings().setJavaScriptEnabled(true);
		this.addJavascriptInterface(new KBWebView$JSBridge(this), "android");
		this.getSettings().setUseWideViewPort(true);
		this.getSettings().setLoadWithOverviewMode(true);
		this.setWebChromeClient(new WebChromeClient());

		this.getSettings().setDomStorageEnabled(true);
		this.getSettings().setDatabaseEnabled(true);
		String databasePath = this.activity.getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();
		this.getSettings().setDatabasePath(databasePath);
		String appCachePath = this.activity.getFilesDir().getAbsolutePath();
		this.getSettings().setAppCachePath(appCachePath);
		this.getSettings().setAppCacheEnabled(true);
		this.getSettings().setAllowFileAccess(true);
		this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.height = 0;
		params.weight = 9f;
		this.setLayoutParams(params);
		this.customCache = new WebViewCustomCache(this.activity);
		this.client = new KBWebView$KBWebViewClient(this);
		this.client.setWebViewCustomCache(this.customCache);
		this.setWebViewClient(this.client);
	}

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
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && includeDiskFiles) {
			// Deletes the WebView application cache left on disk.
			String path = this.activity.getFilesDir().getAbsolutePath().replace("files", "") + "app_webview/Application Cache/Cache";
			KBWebView.deleteRecursively(new File(path));
		}
		super.clearCache(includeDiskFiles);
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

	public String loadDataString(String key) {
		return this.customCache.loadDataString(key);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			controller.onBackKeyReleased();
			// The page handles its own back, so the key does not go on to the activity.
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public void saveDataString(String key, String value) {
		this.customCache.saveDataString(key, value);
	}

}
