package jp.co.obraria.appli.android.kb;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.obraria.appli.android.kb.lib.util.ClipboardService;
import jp.co.obraria.iab.PurchaseManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class KBWebView$JSBridge {
	private static final String encryptionKey = WebViewController.createKey(0x10);
	private KBWebView webView = null;

	public KBWebView$JSBridge(KBWebView webView) {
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
		String value = WebViewController.getAppVersionToWeb();
		String message = "getAppVersion = " + value;
		return value;
	}

	@android.webkit.JavascriptInterface
	public String getBirthday() {
		String jsonStr = WebViewController.getBirthdayToWeb();
		String message = "getBirthday = " + jsonStr;
		return jsonStr;
	}

	@android.webkit.JavascriptInterface
	public String getItemFromNative(String key) {

		String value = "";
		boolean isEncryptedUuid = WebViewController.isEncryptedUuid();

		if (key.equals("iv")) {
			
			value = KBWebView$JSBridge.encryptionKey;

		} else if (key.equals("uuid")) {

			value = WebViewController.getUuidToWeb();

			if (isEncryptedUuid) {
				String str = value + "__" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Timestamp(new Date().getTime()));
				value = WebViewController.encodeId(str, KBWebView$JSBridge.encryptionKey);
			}

		} else if (key.equals("isUuidEncrypted")) {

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
	public String getNativeStorage(String str) {
		String message = "get Native Storage : " + str;
		return webView.loadDataString(str);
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
		String message = "setBirthday = " + birthday;
		Cocos2dxActivity clientObj = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		clientObj.runOnGLThread(new Runnable() {

			public void run() {
				WebViewController.saveBirthday(birthday);
			}

		});
	}

	@android.webkit.JavascriptInterface
	public void setNativeStorage(String str1, String str2) {
		String message = "set Native Storage : " + str1;
		webView.saveDataString(str1,str2);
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
			decodedLine1 = URLDecoder.decode(cardLine1, "UTF8").toString();
			
			try {
				decodedLine2 = URLDecoder.decode(cardLine2, "UTF8").toString();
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
