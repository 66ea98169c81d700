/*
 * Shows a web page over the activity's game view, placed from game coordinates, and passes events
 * between that page and native code. openWebview runs on the UI thread. It builds one shared
 * controller on first use and again after removeWebview, or else moves the existing one. It then
 * sets up the optional close bar, visibility and fade-in, and loads the URL with a device
 * identifier header. Instance methods and the static voice callbacks reach the page by loading
 * javascript: URLs on the UI thread. close only hides the content and keeps the views attached for
 * reuse, while removeWebview detaches and destroys them; the update and close button layers are
 * created only when UtilityAndroid.isDebug() is true.
 */
package jp.co.obraria.appli.android.kb;

import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import org.cocos2dx.lib.Cocos2dxHelper;

public class WebViewController {

    /**
     * Bodies of these declarations live in native code. Within this class only initVoiceDelegate
     * is called, by openWebview, each time it has to create a new controller.
     */
    public static native void growthpushSetTag(String key, String value);
    public static native void growthpushTrackEvent(String key, String value);
    public static native void openInBrowser(String url);
    public static native void shouldStartLoadURL(String url);
    public static native void didFinishLoad();
    public static native void didFailLoadWithError(long code, String error, String failingUrl);
    public static native String getUuidToWeb();
    public static native void saveBirthday(String birthday);
    public static native String getBirthdayToWeb();
    public static native String getAppVersionToWeb();
    public static native void setActionLog(String category, String action, String label, String value);
    public static native void setAdvertisementEvent(int event);
    public static native void setSoundSetting(String setting);
    public static native String getSoundSetting();
    public static native void setVoiceSetting(String setting);
    public static native String getVoiceSetting();
    public static native void initVoiceDelegate();
    public static native void clearVoiceCache();
    public static native void completeRecoverParameter();
    public static native void cancelRecoverParameter();
    public static native String createKey(int callId);
    public static native String encodeId(String keyId, String keyPass);
    public static native String getWebAmebaUrl();
    public static native boolean isEncryptedUuid();
    public static native void buyPointWithUrl(int productId, String url, int point, String productName, String key);
    public static native void showMypage();
    public static native void showSceneMenuPage();
    public static native void playBgm(int musicID);
    public static native void playEffect(int musicID);
    public static native void setAnimationSetting(String setting);
    public static native String getAnimationSetting();
    public static native void showSceneCardAnim(String cardImgFile, String animImgFile, String effectSound);
    public static native void setVibrationSetting(String setting);
    public static native String getVibrationSetting();
    public static native void setVoiceVolume(int vol);
    public static native int getVoiceVolume();
    public static native void playVoice(long voiceId);
    public static native void stopVoice(long voiceId);
    public static native void stopAllVoice();
    public static native long prepareVoiceByVoiceCodeAndURL(String voiceCode, String voicePath);
    public static native void releaseVoice(long voiceId);
    public static native void playOpeningMovie();
    public static native void showTrainingPage();
    public static native void showTrainingMapPage(int mapId);

    /**
     * The single shared controller. openWebview sets it, removeWebview clears it, and the static
     * callbacks read it on whatever thread calls them.
     */
    static WebViewController instance = null;
    /**
     * Posts all work to the UI thread, so it can be called from any thread. x and y count from the
     * left and bottom of a screen_width by screen_height area. withCloseBar is unboxed, so it must
     * not be null. With frame false the page loads but the content stays hidden.
     */
    public static void openWebview(final String url, final int width, final int height, final int x, final int y, final int screen_width, final int screen_height, final boolean transition, final Boolean withCloseBar, final AppActivity activity, final boolean frame) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null instance means first use or an earlier removeWebview. initVoiceDelegate
                // runs on each such creation, before any views are built.
                if (WebViewController.instance == null) {
                    initVoiceDelegate();
                    instance = new WebViewController(width, height, x, y, screen_width, screen_height, activity);
                } else {
                    // On reuse the existing page is moved and loads the new URL itself, so the
                    // load carries the device identifier header like the first one.
                    instance.rootLayer.setLayoutParams(createWebLayoutParams(width, height, x, y, screen_width, screen_height));
                    if (UtilityAndroid.isDebug()) {
                        instance.updateButtonLayer.setLayoutParams(createUpdateButtonLayoutParams(width, height, x, y, screen_width, screen_height));
                        instance.closeButtonLayer.setLayoutParams(createCloseButtonLayoutParams(width, height, x, y, screen_width, screen_height));
                    }
                }
                // Stored on the controller so the fade-in end handler reads the value current when
                // the fade finishes, not the one from when it started.
                instance.closeBarShown = withCloseBar;
                // contentLayout has a weight sum of 10, so with the bar the page gets 9 parts and
                // the button 1, that is 90 and 10 percent of the height. The parent check stops
                // the button being added twice, which would throw.
                if (withCloseBar) {
                    if (instance.closeButton.getParent() == null) {
                        instance.contentLayout.addView(instance.closeButton);
                    }
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    lp.height = 0;
                    lp.weight = 9.0f;
                    instance.webView.setLayoutParams(lp);
                } else {
                    // Without the bar the button is detached and the page takes all 10 parts.
                    if (instance.closeButton.getParent() != null) {
                        instance.contentLayout.removeView(instance.closeButton);
                    }
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    lp.height = 0;
                    lp.weight = 10.0f;
                    instance.webView.setLayoutParams(lp);
                }
                // Everything starts hidden, so nothing of the page shows until the frame branch
                // below decides how it appears.
                instance.contentLayout.setVisibility(View.GONE);
                instance.fadeView.setVisibility(View.GONE);
                if (UtilityAndroid.isDebug()) {
                    instance.updateButtonLayer.setVisibility(View.GONE);
                    instance.closeButtonLayer.setVisibility(View.GONE);
                }
                if (frame) {
                    // The listener is detached before clearAnimation because clearing a running
                    // fade ends it. Otherwise a close fade's end handler would hide the content
                    // this call is about to show.
                    if (instance.fadeAnimation != null) {
                        instance.fadeAnimation.setAnimationListener(null);
                    }
                    instance.rootLayer.clearAnimation();
                    if (UtilityAndroid.isDebug()) {
                        instance.updateButtonLayer.clearAnimation();
                        instance.closeButtonLayer.clearAnimation();
                    }
                    if (transition) {
                        // changing layout
                        final WebViewController controller = instance;
                        instance.fadeAnimation = AnimationUtils.loadAnimation(instance.activity.getBaseContext(), android.R.anim.fade_in);
                        instance.rootLayer.startAnimation(instance.fadeAnimation);
                        instance.fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd(Animation animation) {
                                controller.contentLayout.setVisibility(View.VISIBLE);
                                if (UtilityAndroid.isDebug()) {
                                    controller.closeButtonLayer.setVisibility(View.VISIBLE);
                                    controller.updateButtonLayer.setVisibility(View.VISIBLE);
                                }
                                if (controller.closeBarShown) {
                                    controller.closeButton.setVisibility(View.VISIBLE);
                                }
                                controller.fadeView.setVisibility(View.GONE);
                            }
                            public void onAnimationRepeat(Animation a) {
                            }
                            public void onAnimationStart(Animation a) {
                            }
                        });
                    } else {
                        // Without a transition the content appears at once and no animation is
                        // left running.
                        instance.contentLayout.setVisibility(View.VISIBLE);
                        if (UtilityAndroid.isDebug()) {
                            instance.updateButtonLayer.setVisibility(View.VISIBLE);
                            instance.closeButtonLayer.setVisibility(View.VISIBLE);
                        }
                        if (instance.closeBarShown) {
                            instance.closeButton.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Every load carries the device identifier in the X-CY-IDENTIFY header.
                String did = UtilityAndroid.getUUID();
                Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
                additionalHttpHeaders.put("X-CY-IDENTIFY", did);
                instance.webView.loadUrl(url, additionalHttpHeaders);
                instance.webView.requestFocus();
            }
        });
    }

    /**
     * Runs on the calling thread, not through runOnUiThread, so callers must already be on the UI
     * thread. The layers added to the activity are taken off it, the page is destroyed and the
     * shared instance cleared, so the next openWebview builds them anew.
     */
    public static void removeWebview() {
        if (instance != null) {
            // The parent is the activity content view that the constructor's addContentView calls
            // attached these layers to.
            ViewGroup parent = (ViewGroup) instance.rootLayer.getParent();
            parent.removeView(instance.rootLayer);
            parent.removeView(instance.updateButtonLayer);
            parent.removeView(instance.closeButtonLayer);
            if (instance.webView != null)
            {
                // The clients are cleared before destroy so the discarded page sends no further
                // client callbacks.
                instance.webView.stopLoading();
                instance.webView.setWebChromeClient(null);
                instance.webView.setWebViewClient(null);
                instance.webView.destroy();
                instance.webView = null;
            }
            instance = null;
        }
    }


    /**
     * Only openWebview calls this, on the UI thread. Views stack in the order they are added:
     * rootLayer goes into the activity first and the debug layers after it, so those draw above
     * the page. Inside rootLayer the white fadeView is added last, so when shown it covers
     * contentLayout.
     */
    private WebViewController(final int width, final int height, final int x, final int y, final int screen_width, final int screen_height, final AppActivity activity) {
        this.activity = activity;

        // アニメーション用FrameLayout
        rootLayer = new FrameLayout(this.activity);
        FrameLayout.LayoutParams lp = this.createWebLayoutParams(width, height, x, y, screen_width, screen_height);
        this.activity.addContentView(rootLayer, lp);

        // WebViewとクローズボタンの入ったLinearLayoutを取得する
        LinearLayout.LayoutParams linearLayoutLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout layout = new LinearLayout(this.activity);
        layout.setLayoutParams(linearLayoutLp);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setWeightSum(10);
        layout.setBackgroundColor(Color.BLACK);
        contentLayout = layout;
        rootLayer.addView(contentLayout);

        // WebViewを取得し、レイヤーに貼り付ける
        webView = new KBWebView(this.activity, this);
        contentLayout.addView(webView);

        closeButton = createCloseButton();
        contentLayout.addView(closeButton);

        // 通信中ダイアログを作る
        ProgressDialog dialog = new ProgressDialog(this.activity);
        dialog.setMessage("Loading...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCanceledOnTouchOutside(false);

        // アップデートボタンとクローズボタンは最前面に表示させる
        if (UtilityAndroid.isDebug()) {
            updateButtonLayer = createUpdateButtonLayer();
            FrameLayout.LayoutParams llp = createUpdateButtonLayoutParams(width, height, x, y, screen_width, screen_height);
            this.activity.addContentView(updateButtonLayer, llp);

            closeButtonLayer = createCloseButtonLayer();
            FrameLayout.LayoutParams flp = createCloseButtonLayoutParams(width, height, x, y, screen_width, screen_height);
            this.activity.addContentView(closeButtonLayer, flp);
        }

        // フェード用の画像ビュー
        ImageView iv = new ImageView(this.activity);
        iv.setBackgroundColor(Color.WHITE);
        // The empty click listener makes the overlay take every tap, so touches don't reach the
        // page while it is visible.
        iv.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {}
        });
        fadeView = iv;
        rootLayer.addView(fadeView);
    }

    /**
     * clearCache(true) removes the disk cache files as well as the memory cache. The null check
     * skips the call once removeWebview has destroyed the page.
     */
    public void clearWebviewCache()
    {
        this.activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (webView != null) {
                    webView.clearCache(true);
                }
            }
        });
    }

    /**
     * Asks the page's own script to clear its storage. This works only if the loaded page defines
     * window.nativeToJsService.
     */
    public void clearWebStorageData() {
        final String jsMessage = String.format("javascript:window.nativeToJsService.clearWebStorageData();");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl(jsMessage);
                }
            }
        });
    }

    /**
     * Passes the back key on to the page. It expects webView to exist when the Runnable runs.
     */
    public void onBackKeyReleased()
    {
        final String jsMessage = String.format("javascript:window.nativeToJsService.onTouchEndAndroidBackBtn();");
        this.activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                webView.loadUrl(jsMessage);
            }
        });
    }

    /**
     * Keys are stored with a "kb." prefix, so key "a" becomes "kb.a". Key and value go into the
     * script as quoted JavaScript strings, so a quote in either is kept as part of the text.
     */
    public void setLocalStorageItem(String key, String value) {
        String keyed = String.format("kb.%s", key);
        // For example, key "a" with value x"y yields setItem("kb.a", "x\"y").
        final String jsMessage = String.format("javascript:window.localStorage.setItem(%s, %s);", JSONObject.quote(keyed), JSONObject.quote(value));
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl(jsMessage);
                }
            }
        });
    }

    /**
     * Unlike the senders, this runs on the caller's thread and returns the web view's answer
     * directly. It needs webView to be non-null.
     */
    public String getNativeStorage(String key) {
        return webView.loadDataString(key);
    }

    public void recoveryEndEvent(int num) {
        // num is written with %d, so 3 yields recoveryEndEvent(3).
        final String jsMessage = String.format("javascript:window.nativeToJsService.recoveryEndEvent(%d);", num);
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl(jsMessage);
                }
            }
        });
    }

    /**
     * Hands the purchase status to the page's buyEndEvent handler as a decimal integer, so status
     * 1 yields buyEndEvent(1).
     */
    public void showPurchaseResultWithStatus(int status) {
        final String javascript = String.format("javascript:window.nativeToJsService.buyEndEvent(%d);", status);
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (webView != null) {
                    webView.loadUrl(javascript);
                }
            }
        });
    }

    /**
     * Hides the page but leaves every layer attached and instance set, so the next openWebview
     * reuses them. removeWebview is what tears them down.
     */
    public void close(final boolean transition) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (transition) {
                    // changing layout
                    if (rootLayer != null) {
                        // One fade_out animation is started on the root and, in debug builds, on
                        // both button layers, so its single end handler hides them all together.
                        fadeAnimation = AnimationUtils.loadAnimation(activity.getBaseContext(), android.R.anim.fade_out);
                        if (fadeAnimation != null) {
                            fadeAnimation.setAnimationListener(null);
                        }
                        rootLayer.clearAnimation();
                        rootLayer.startAnimation(fadeAnimation);
                        if (UtilityAndroid.isDebug()) {
                            updateButtonLayer.clearAnimation();
                            updateButtonLayer.startAnimation(fadeAnimation);
                            closeButtonLayer.clearAnimation();
                            closeButtonLayer.startAnimation(fadeAnimation);
                        }
                        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd(Animation animation) {
                                // Only the content and overlay become GONE. rootLayer itself stays
                                // visible, so openWebview only has to show contentLayout again.
                                contentLayout.setVisibility(View.GONE);
                                fadeView.setVisibility(View.GONE);
                                if (UtilityAndroid.isDebug()) {
                                    updateButtonLayer.setVisibility(View.GONE);
                                    closeButtonLayer.setVisibility(View.GONE);
                                }
                            }
                            public void onAnimationRepeat(Animation a) {
                            }
                            public void onAnimationStart(Animation a) {
                            }
                        });
                    }
                } else {
                    if (rootLayer != null) {
                        // Any running fade's listener is detached first, so a pending fade-in end
                        // handler can't show the content again after this immediate hide.
                        if (fadeAnimation != null) {
                            fadeAnimation.setAnimationListener(null);
                        }
                        rootLayer.clearAnimation();
                        contentLayout.setVisibility(View.GONE);
                        fadeView.setVisibility(View.GONE);
                        if (UtilityAndroid.isDebug()) {
                            updateButtonLayer.clearAnimation();
                            closeButtonLayer.clearAnimation();
                            updateButtonLayer.setVisibility(View.GONE);
                            closeButtonLayer.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Turns bottom-left game coordinates into top-left margins, with density fixed at 1 so values
     * are used as pixels. For example, a 640x1136 screen with a 600x800 page at x=20, y=100 gives
     * left 20, top 1136-800-100=236, right 640-600-20=20 and bottom 100.
     */
    static FrameLayout.LayoutParams createWebLayoutParams(final int width, final int height, final int x, final int y, final int screen_width, final int screen_height) {
        final float density = 1.0f;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        final int margin_top = (int) ((screen_height - height) - y * density);
        final int margin_left = x;
        final int margin_right = (int) ((screen_width - width) - x * density);
        final int margin_bottom = y;

        lp.setMargins(margin_left, margin_top, margin_right, margin_bottom);
        lp.gravity = Gravity.NO_GRAVITY;
        return lp;
    }

    /**
     * The side is 64 scaled by screen_width/640 using integer division, so 1280 gives ratio 2 and
     * side 128, 1000 gives 1 and side 64, and widths of 640 or less keep 64. The top margin
     * matches the page's top. With the example above the button spans 556 to 620, ending at
     * screen_width - x, which meets the page's right edge when the page is centred horizontally.
     */
    static FrameLayout.LayoutParams createUpdateButtonLayoutParams(final int width, final int height, final int x, final int y, final int screen_width, final int screen_height) {
        // 実解像度をもとに比率を導き出す
        float ratio = 1.0f;
        final int toFixSizeWidth = 640;
        if (toFixSizeWidth < screen_width) {
            ratio = screen_width / toFixSizeWidth;
        }

        // width, heightを決める
        final int toFixSideSize = 64;
        final int sideSize = (int) (toFixSideSize * ratio);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sideSize, sideSize);

        final int margin_top = screen_height - height - y;
        final int margin_left = screen_width - x - sideSize;
        final int margin_right = screen_width - x - width;
        final int margin_bottom = margin_top + sideSize / 2;

        lp.setMargins(margin_left, margin_top, margin_right, margin_bottom);
        lp.gravity = Gravity.NO_GRAVITY;

        return lp;
    }

    /**
     * Sized like the update button, but the left margin subtracts two sides, so it sits just left
     * of it: with the example above it spans 492 to 556.
     */
    static FrameLayout.LayoutParams createCloseButtonLayoutParams(final int width, final int height, final int x, final int y, final int screen_width, final int screen_height) {
        // 実解像度をもとに比率を導き出す
        float ratio = 1.0f;
        final int toFixSizeWidth = 640;
        if (toFixSizeWidth < screen_width) {
            ratio = screen_width / toFixSizeWidth;
        }

        // width, heightを決める
        final int toFixSideSize = 64;
        final int sideSize = (int) (toFixSideSize * ratio);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sideSize, sideSize);

        final int margin_top = screen_height - height - y;
        final int margin_left = screen_width - x - sideSize * 2;
        final int margin_right = screen_width - x - width;
        final int margin_bottom = margin_top + sideSize / 2;

        lp.setMargins(margin_left, margin_top, margin_right, margin_bottom);
        lp.gravity = Gravity.NO_GRAVITY;

        return lp;
    }

    /**
     * The image comes from the app assets, and a tap reloads the current page. If opening the
     * asset fails, the layer is returned with an empty image and no click handler.
     */
    private FrameLayout createUpdateButtonLayer() {
        FrameLayout layer = new FrameLayout(activity);
        ImageView v = new ImageView(activity);

        try {
            AssetManager am = activity.getResources().getAssets();
            InputStream is = am.open("md/common/button/common_button_web_view_update.png");
            Bitmap bit = BitmapFactory.decodeStream(is);
            is.close();
            v.setImageBitmap(bit);
            v.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    webView.reload();
                }
            });
        } catch (IOException e) {
        }

        layer.addView(v);

        return layer;
    }

    /**
     * A tap hides the page at once through close(false). If the asset fails to open, the view has
     * no image and ignores taps.
     */
    private FrameLayout createCloseButtonLayer() {
        FrameLayout layer = new FrameLayout(activity);
        ImageView v = new ImageView(activity);

        try {
            AssetManager am = activity.getResources().getAssets();
            InputStream is = am.open("md/common/button/common_button_close.png");
            Bitmap bit = BitmapFactory.decodeStream(is);
            is.close();
            v.setImageBitmap(bit);
            v.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    close(false);
                }
            });
        } catch (IOException e) {
        }

        layer.addView(v);

        return layer;
    }

    /**
     * The button takes weight 1 of contentLayout's 10 parts, and openWebview resizes the page to
     * match. If the asset fails to open, it stays a plain red strip that ignores taps.
     */
    private ImageButton createCloseButton() {
        ImageButton v = new ImageButton(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.height = 0;
        lp.weight = 1.0f;
        v.setLayoutParams(lp);
        v.setBackgroundColor(Color.RED);
        AssetManager am = activity.getResources().getAssets();
        try {
            InputStream is = am.open("md/common/button/common_button_close.png");
            Bitmap bit = BitmapFactory.decodeStream(is);
            is.close();
            v.setImageBitmap(bit);
            v.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    close(false);
                }
            });
        }catch (IOException e) {
        }
        return v;
    }

    /**
     * Null until the first openWebview Runnable has run, and again after removeWebview.
     */
    public static WebViewController getInstance() {
        return instance;
    }

    /**
     * Alpha is reset to 1 while hidden, so the next showFadeView starts from a known state.
     */
    public void hideFadeView() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				fadeView.setVisibility(View.GONE);
				fadeView.setAlpha(1.0f);
            }
        });
    }
    /**
     * The white overlay at 0.75 alpha dims the page, and its click listener blocks taps until
     * hideFadeView runs.
     */
    public void showFadeView() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				fadeView.setVisibility(View.VISIBLE);
				fadeView.setAlpha(0.75f);
            }
        });
    }

    /**
     * pauseTimers is process-wide: it pauses JavaScript timers in every web view, not only this
     * one. It runs on the caller's thread.
     */
    public static void onPause() {
        if (instance != null) {
            instance.webView.pauseTimers();
        }
    }

    /**
     * Undoes onPause. With no instance nothing is resumed, so timers paused by an earlier onPause
     * stay paused.
     */
    public static void onResume() {
        if (instance != null) {
            instance.webView.resumeTimers();
        }
    }

    public static void onAllVoicesDiscarded() {
        if (instance != null) {
            final String jsMessage = String.format("javascript:window.voiceManager.onAllVoicesDiscarded();");
            // Posted through the engine's activity since these static callbacks have no controller
            // reference. The instance is read again inside the Runnable, where it is null if
            // removeWebview ran in between, and then the page is gone and nothing is sent.
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (instance != null) {
                        instance.webView.loadUrl(jsMessage);
                    }
                }
            });
        }
    }

    public static void voicePlayerGetReadyToPlay(long voiceId) {
        if (instance != null) {
            // The id is written with %d, so 42 yields onVoicePrepared(42).
            final String jsMessage = String.format("javascript:window.voiceManager.onVoicePrepared(%d);", voiceId);
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (instance != null) {
                        instance.webView.loadUrl(jsMessage);
                    }
                }
            });
        }
    }

    /**
     * Reports the start of playback for voiceId to the page's willStartPlaying handler, posted and
     * rechecked the same way as the other voice callbacks.
     */
    public static void voicePlayerWillStartPlaying(long voiceId) {
        if (instance != null) {
            final String jsMessage = String.format("javascript:window.voiceManager.willStartPlaying(%d);", voiceId);
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (instance != null) {
                        instance.webView.loadUrl(jsMessage);
                    }
                }
            });
        }
    }

    /**
     * Reports the end of playback to the page's didFinishPlaying handler. If no page exists
     * nothing is posted, so the page doesn't hear about playback that finishes while it is absent.
     */
    public static void voicePlayerDidFinishPlaying(long voiceId) {
        if (instance != null) {
            final String jsMessage = String.format("javascript:window.voiceManager.didFinishPlaying(%d);", voiceId);
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (instance != null) {
                        instance.webView.loadUrl(jsMessage);
                    }
                }
            });
        }
    }

    /**
     * Tells the page that preparing voiceId failed, through its didFailToPrepare handler.
     */
    public static void voicePlayerDidFailToPrepare(long voiceId) {
        if (instance != null) {
            final String jsMessage = String.format("javascript:window.voiceManager.didFailToPrepare(%d);", voiceId);
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (instance != null) {
                        instance.webView.loadUrl(jsMessage);
                    }
                }
            });
        }
    }

    /**
     * Appends "__" and the current device-local time as 14 digits, year to second in 24-hour form,
     * so "abc" becomes "abc__" followed by those digits. A new formatter is made on each call.
     */
    public static String formatCyIdentify(final String url) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Timestamp ts = new Timestamp(new Date().getTime());
        return url + "__" + sdf.format(ts);
    }

    /**
     * Owns all the views and provides runOnUiThread for the instance senders.
     */
    AppActivity activity = null;
    /**
     * Set to null by removeWebview. Several senders check it before loading a script.
     */
    KBWebView webView = null;
    /**
     * A vertical container weighted to 10 that holds the page and, when the bar is on, the close
     * button.
     */
    LinearLayout contentLayout = null;
    FrameLayout rootLayer = null;
    /**
     * Both debug layers stay null unless UtilityAndroid.isDebug() was true when the constructor
     * ran.
     */
    FrameLayout updateButtonLayer = null;
    FrameLayout closeButtonLayer = null;
    ImageButton closeButton = null;
    /**
     * Set by openWebview and read when a fade-in finishes, to decide whether to show the close
     * button.
     */
    boolean closeBarShown = false;
    ImageView fadeView = null;
    /**
     * The most recent fade. openWebview and close detach its listener before starting or skipping
     * a transition.
     */
    Animation fadeAnimation = null;
}
