package jp.co.obraria.appli.android.kb;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.cocos2dx.lib.Cocos2dxHelper;

class KBWebView$KBWebViewClient extends WebViewClient {
	private WebViewCustomCache customCache;
	final String nativeCacheScheme = "nativecache";
	final String resourceDataScheme = "resourcedata";
	final KBWebView webView;
	
	public KBWebView$KBWebViewClient(KBWebView mWebView) {
		webView = mWebView;
		customCache = null;
	}
	
	@Override
	public void onPageFinished(WebView mWebView, String url) {
		((KBWebView)mWebView).getController().hideFadeView();
	}
	
	@Override
	public void onReceivedError(WebView mWebView, int errorCode, String description, String failingUrl) {
		WebViewController.didFailLoadWithError(errorCode, description, failingUrl);
	}
	
	/**
	 * The app's credentials go only to the host of the page that is shown; any other host is
	 * refused.
	 */
	@Override
	public void onReceivedHttpAuthRequest(WebView mWebView, HttpAuthHandler handler, String host, String realm) {
		String pageUrl = mWebView.getUrl();
		if (pageUrl != null && host.equals(Uri.parse(pageUrl).getHost())) {
			handler.proceed("USERNAME", "PASSWORD");
		} else {
			handler.cancel();
		}
	}

	public void setWebViewCustomCache(WebViewCustomCache webViewCustomCache) {
		this.customCache = webViewCustomCache;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@SuppressLint("NewApi")
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView mWebView, WebResourceRequest request) {
		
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
					additionalHeaders.put("Access-Control-Allow-Methods", "GET");
					additionalHeaders.put("Access-Control-Allow-Origin", "*");
					return new WebResourceResponse("application/x-font-otf", "UTF-8", 200, "OK", additionalHeaders, (InputStream)inputstream);
				}
			}
		}
		
		WebResourceResponse response = ((KBWebView)mWebView).getCachedWebResourceResponse(request);
		
		if (response == null) {
			response = super.shouldInterceptRequest(mWebView, request);
		}
		
		return response;
	}
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			String[] str;
			
			try {
				str = url.split("\\?");
			} catch (PatternSyntaxException e) {
				str = null;
			}
			
			if (str != null) {
				if (url.contains(".otf")) {
					if ((str == null) || (str.length < 2) || (str[1].contains("nativefont") == false)) {
						return super.shouldInterceptRequest(view, url);
					}
					
					String filename = "fonts/" + new File(str[0]).getName();
					InputStream inputstream = null;
					
					try {
						inputstream = Cocos2dxHelper.getActivity().getAssets().open(filename);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return super.shouldInterceptRequest(view, url);
					} catch (IOException e) {
						e.printStackTrace();
						return super.shouldInterceptRequest(view, url);
					}
					
					return new WebResourceResponse("application/x-font-otf", "UTF-8", (InputStream)inputstream);
				} else if ((str.length <= 1) || (url.contains("nativecache") == false)) {
					if ((str.length <= 1) || (url.contains("resourcedata") == false)) {
						return super.shouldInterceptRequest(view, url);
					}
				}
				
				String[] split = str[1].split("&");
				String filename = new File(str[0]).getName();
				String version = null;
				String version2 = null;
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
						version2 = splitParam[1];
					}
					else if (splitParam[0].equals("file")) {
						filename = splitParam[1];
					}
				}
				
				String scheme = (split.length > 0) ? split[0] : null;
				if (scheme.equals("resourcedata")) {
					hasType = (version2 != null);
				} else {
					hasType = (version != null);
				}
				
				if (hasType && !containsParentSegment(filename)) {
					InputStream inputstream = this.customCache.getInputStream(filename, version, version2);
					if (inputstream != null) {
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
	public boolean shouldOverrideUrlLoading(WebView mWebView, String url) {
		boolean result = true;
		Uri parseUri = Uri.parse(url);
		
		if (parseUri.getScheme().equals("mailto")) {
			try {
				Intent intent = new Intent("android.intent.action.SENDTO");
				intent.setData(parseUri);
				((Activity)mWebView.getContext()).startActivity(intent);
				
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
