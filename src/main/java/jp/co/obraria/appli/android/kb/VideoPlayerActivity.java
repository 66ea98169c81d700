/*
 * Plays a video from the app's assets full screen in landscape and reports how it ended. onCreate
 * letterboxes a SurfaceView to a 1.775 aspect ratio, lays a hidden downloading label and skip
 * button over it, and registers the activity as the surface's callback. When the surface appears,
 * surfaceCreated opens the asset named by the intent extra in a new MediaPlayer, whose listeners
 * start playback and close the activity on completion, skip or an early error. The player, holder,
 * surface view and pause flag are static so the nested listeners reach them, and AppActivity holds
 * this activity from onStart until onDestroy.
 */
package jp.co.obraria.appli.android.kb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class VideoPlayerActivity extends Activity implements SurfaceHolder.Callback{
	/**
	 * True from the end of onCreate until onPause; onResume registers the surface callback again
	 * only while it is false.
	 */
	public boolean mediaPlayerPrepared = false;
	private FrameLayout downloadingLayout;
	private ImageView downloadingImage;
	private FrameLayout skipButtonLayout;
	private ImageView skipButton;
	public Activity mActivity;
	
	/**
	 * Intent extra giving the asset path of the video, which surfaceCreated opens with
	 * AssetManager.openFd.
	 */
	public static final String KEY_VIDEO_FILEPATH = "videofilepath";
	private String videoFilePath;
	public static SurfaceHolder mHolder;
	public static SurfaceView mSurfaceView;
	
	public static final String DOWNLOADING_IMAGE_PATH =
		"md/top/top_movie_text_download.png";
	public static final String VIDEO_SKIP_BUTTON_PATH =
		"md/top/common_button_movie_skip.png";
	
	/**
	 * Width over height that the surface is fitted to; onCreate also multiplies it to size the
	 * overlay images.
	 */
	public static float VIDEO_ASPECT_RATIO = 1.775F;

	/**
	 * Key of the result extra. Only the null-path and unsupported-video cases use setResult here,
	 * both with RESULT_CANCELED; skip, completion and player errors report through
	 * AppActivity.setVideoFinished instead.
	 */
	public static final String KEY_RESULT = "result";
	public static final String VALUE_FAILED_VIDEO_UNSUPPORTED = "video unsupported";
	public static final String VALUE_FAILED_PUSH_BACKBUTTON = "push backbutton";
	public static final String VALUE_FAILED_PATH_IS_NULL = "path is null";
	public static final String VALUE_COMPLETE = "complete";
	/**
	 * True between onPause and onResume, so CompletionListener reports nothing while the activity
	 * is paused.
	 */
	public static boolean ON_PAUSED = false;
	/**
	 * Static, so one player is shared across instances; surfaceDestroyed and onDestroy stop,
	 * release and clear it.
	 */
	public static MediaPlayer mMediaPlayer = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		mActivity = this;
		Window windowHandle = getWindow();
		windowHandle.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//ユーザーのデバイスの端末サイズ取得
		WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point sizePoint = new Point();

		//deviceでメソッド変える
		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) { 
			// Display.getSize exists only from API 13, one above HONEYCOMB_MR1, so older devices
			// read the width and height separately.
			display.getSize(sizePoint); 
		} else{ 
			sizePoint.x = display.getWidth();
			sizePoint.y = display.getHeight();
		}
		
		// The border is the margin that centres the surface at the video ratio. For 1280x800 the
		// ratio is 1.6, so y_border = (800 - 1280/1.775)/2 ≈ 39.4, cast to 39 px top and bottom.
		float x_border=0, y_border=0;
		float x = sizePoint.x,y = sizePoint.y;
		float ratio = x/y;
		// A screen narrower than the video gets top and bottom borders, a wider one side borders;
		// 1920x1080 gives x_border = (1920 - 1080*1.775)/2 = 1.5, cast to 1 px.
		if(ratio<VIDEO_ASPECT_RATIO){
			//xに合わせる　上下にりようぶんの余白できる
			y_border = (y-(x/VIDEO_ASPECT_RATIO))/2;
		}else{
			//yに合わせる 左右にりようぶんの余白できる
			x_border = (x-(y*VIDEO_ASPECT_RATIO))/2;
		}
		
		RelativeLayout frameLayout = new RelativeLayout(this);
		mSurfaceView = new SurfaceView(this);
		RelativeLayout.LayoutParams lp =
				new RelativeLayout.LayoutParams(sizePoint.x,sizePoint.y);// 幅と高さ
		lp.setMargins( (int)x_border, // 左側のマージン(px)
				(int)y_border, // 上側のマージン(px)
				(int)x_border, // 右側のマージン(px)
				(int)y_border // 下側のマージン(px)
				);
		frameLayout.addView(mSurfaceView, lp);
		setContentView(frameLayout);
		
        Intent intent = getIntent();
        videoFilePath = intent.getStringExtra(KEY_VIDEO_FILEPATH);
		// A missing or empty path finishes at once with "path is null".
		if (videoFilePath == null || videoFilePath.equals("")) {
			Intent mIntent  = new Intent();         
			mIntent.putExtra(KEY_RESULT, VALUE_FAILED_PATH_IS_NULL);
			setResult(RESULT_CANCELED, mIntent);
			finish();
		}
		//動画再生準備
		prepareMediaPlayer();

		// The label is 1.775*192 by 1.775*24, truncated to 340 by 42 px.
		int dw_width = (int)(VIDEO_ASPECT_RATIO * 192);
		int dw_height = (int)(VIDEO_ASPECT_RATIO * 24);
		//ダウンロード中ラベル追加
		downloadingLayout = new FrameLayout(this);
		downloadingImage = new ImageView(this);
		AssetManager assets = getResources().getAssets();
		Bitmap bitmap;
		try  {
			InputStream stream = assets.open(DOWNLOADING_IMAGE_PATH);
			bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
			downloadingImage.setImageBitmap(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(dw_width, dw_height);
		// マージンを設定
		flp.setMargins(display.getWidth() - dw_width - 10, display.getHeight() - dw_height - 10
				, 5, 5);
		flp.gravity = Gravity.NO_GRAVITY;
		addContentView(downloadingLayout, flp);
		// The label starts hidden; showDownloadingImage and hideDownloadingImage toggle it later.
		downloadingImage.setVisibility(View.GONE);
		downloadingLayout.addView(downloadingImage);
		// The skip button is 1.775*144 by 1.775*44, truncated to 255 by 78 px, placed 20 px in
		// from the top left.
		int sb_width = (int)(VIDEO_ASPECT_RATIO * 144);
		int sb_height = (int)(VIDEO_ASPECT_RATIO * 44);
		//スキップボタンの實装
		skipButtonLayout = new FrameLayout(this);
		skipButton = new ImageView(this);
		Bitmap skipButtonBitmap;
		try  {
			InputStream stream = assets.open(VIDEO_SKIP_BUTTON_PATH);
			skipButtonBitmap = BitmapFactory.decodeStream(stream);
			stream.close();
			skipButton.setImageBitmap(skipButtonBitmap);

			// The click listener is set only when the button image loaded; on an IOException the
			// button stays without an image or listener.
			skipButton.setOnClickListener(new SkipClickListener(this));
		} catch (IOException e) {
			e.printStackTrace();
		}
		FrameLayout.LayoutParams sfl = new FrameLayout.LayoutParams(sb_width, sb_height);
		// マージンを設定
		sfl.setMargins(20, 20
				, 0, 0);
		sfl.gravity = Gravity.NO_GRAVITY;
		addContentView(skipButtonLayout, sfl);
		skipButton.setVisibility(View.GONE);
		skipButtonLayout.addView(skipButton);
    
		// Setting this here keeps the first onResume, which follows onCreate, from registering the
		// surface callback a second time.
		mediaPlayerPrepared = true;
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Keeps the screen on while the player is shown: released in onPause and onDestroy, taken
		// again in onResume. It is not reference counted, so one release frees it.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "");
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();
	}
	PowerManager.WakeLock wakeLock;
	@Override
    public void onDestroy(){
        if(mSurfaceView != null){
        	mSurfaceView = null;
        }
        // releaseMediaPlayer checks for null, so it does no harm after surfaceDestroyed has
        // already released the player.
        releaseMediaPlayer();
        // Drops the reference onStart set, so AppActivity does not keep a destroyed activity.
        AppActivity.videoPlayerActivity = null;
        mediaPlayerPrepared = false;
		System.gc();
		wakeLock.release();
		super.onDestroy();
	 }

    
	
	@Override
	public void onPause() {
		ON_PAUSED = true;
		super.onPause();
		// Cleared so the next onResume registers the surface callback again.
		mediaPlayerPrepared = false;
		wakeLock.release();
	}
	
	
	
    @Override
    public void onResume(){
    	ON_PAUSED = false;
    	super.onResume();
    	wakeLock.acquire();
    	if(!mediaPlayerPrepared){
    		prepareMediaPlayer();
    		mediaPlayerPrepared = true;
    	}
	 }
    
    
    @Override
	protected void onStart(){
		super.onStart();
		AppActivity.videoPlayerActivity = this;
    }
    
    
    public void hideDownloadingImage(){
    	downloadingImage.setVisibility(View.GONE);
    }
    public void showDownloadingImage(){
    	downloadingImage.setVisibility(View.VISIBLE);
    }
    
    public void hideSkipButton(){
    	skipButton.setVisibility(View.GONE);
    }
    public void showSkipButton(){
    	skipButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * Makes no player itself; it only registers this activity for surface events, and
     * surfaceCreated builds and starts the player once a surface exists.
     */
    public void prepareMediaPlayer(){
    	mHolder = mSurfaceView.getHolder();
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mHolder.addCallback(this);
    }
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
        // A new player is made each time a surface appears; surfaceDestroyed has released the one
        // the last surface showed.
        mMediaPlayer = new MediaPlayer();
        try {
        	// openFd reads the asset through a file descriptor with offset and length; any failure
        	// here, such as an asset that cannot be opened this way, lands in the catch below.
        	AssetFileDescriptor afd = getAssets().openFd(videoFilePath);
        	mMediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
        	// Closing right after setDataSource is fine because the player keeps its own reference
        	// to the descriptor.
        	afd.close();
            mMediaPlayer.setDisplay(mHolder);
            // The listeners are attached before the synchronous prepare(), so onPrepared starts
            // playback.
            mMediaPlayer.setOnPreparedListener(new PreparedListener(this));
            mMediaPlayer.setOnErrorListener(new ErrorListener(this));
            mMediaPlayer.setOnCompletionListener(new CompletionListener(this));
            mMediaPlayer.prepare();
        } catch (Exception e) {
        	e.printStackTrace();
        	// A video that can't be opened or prepared ends the player with its result.
        	Intent mIntent = new Intent();
        	mIntent.putExtra(KEY_RESULT, VALUE_FAILED_VIDEO_UNSUPPORTED);
        	setResult(RESULT_CANCELED, mIntent);
        	finish();
        }
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next surfaceCreated builds a fresh player, so after the surface is lost and comes
		// back the video plays again from the start.
		releaseMediaPlayer();
	}

	private static void releaseMediaPlayer() {
		if(mMediaPlayer != null){
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 戻るキーの押下は無視する
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only the down event of the back key is consumed; its up event and every other key
            // still go to the default handling.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    return true;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

	static class SkipClickListener implements View.OnClickListener {
		final VideoPlayerActivity activity;
		SkipClickListener(final VideoPlayerActivity activity) {
			this.activity = activity;
		}
		@Override
		public void onClick(final View v) {

			// A skip reports the same "success" as a natural completion, so the caller sees no
			// difference between them.
			AppActivity.setVideoFinished("success");
			activity.finish();

		}
	}

	static class PreparedListener implements MediaPlayer.OnPreparedListener {
		final VideoPlayerActivity activity;
		PreparedListener(final VideoPlayerActivity activity) {
			this.activity = activity;
		}
		@Override
		public void onPrepared(final MediaPlayer mp) {
			// Set before the null check so that ErrorListener treats any later error as one after
			// playback began.
			AppActivity.IS_PLAYING_VIDEO = true;
			// Reads the static player rather than mp, so a player already released by
			// surfaceDestroyed or onDestroy ends the activity with an error result instead of
			// being started.
			if (VideoPlayerActivity.mMediaPlayer == null) {
				AppActivity.setVideoFinished("error:mMediaPlayer is Null");
				activity.finish();
				return;
			}
			VideoPlayerActivity.mMediaPlayer.start(); 
		}
	}

	/**
	 * Reports the error and closes only if playback never started; that error is handled, so nothing
	 * follows it. After IS_PLAYING_VIDEO is set, errors are left alone.
	 */
	static class ErrorListener implements MediaPlayer.OnErrorListener {
		final VideoPlayerActivity activity;
		ErrorListener(final VideoPlayerActivity activity) {
			this.activity = activity;
		}
		@Override
		public boolean onError(final MediaPlayer mp, final int what, final int extra) {
			if (!AppActivity.IS_PLAYING_VIDEO) {
				AppActivity.setVideoFinished("error:" + "what:" + String.valueOf(what) + "extra:" + String.valueOf(extra));
				activity.finish();
				return true;
			}
			// After playback started, returning false lets MediaPlayer go on to call the completion
			// listener.
			return false;
		}
	}

	static class CompletionListener implements MediaPlayer.OnCompletionListener {
		final VideoPlayerActivity activity;
		CompletionListener(final VideoPlayerActivity activity) {
			this.activity = activity;
		}
		@Override
		public void onCompletion(final MediaPlayer mp) {
			// A completion while paused is ignored, leaving the activity open.
			if(!VideoPlayerActivity.ON_PAUSED){
				AppActivity.setVideoFinished("success");
				activity.finish();
			}
		}
	}

	/**
	 * テキストサイズを自動的に調整するリサイズ可能なテキストビュートレート.
	 */
	public static class ResizeTextView extends TextView {

		final VideoPlayerActivity activity;
		/**
		 * コンストラクター<br>
		 *
		 * @param context
		 */
		public ResizeTextView(final VideoPlayerActivity activity, final Context context) {
			super(context);
			this.activity = activity;
		}

		/**
		 * コンストラクター<br>
		 *
		 * @param context
		 * @param attrs
		 */
		public ResizeTextView(final VideoPlayerActivity activity, final Context context, final AttributeSet attrs) {
			super(context, attrs);
			this.activity = activity;
		}

		/*
		 * (非 Javadoc)<br>
		 *
		 * @see android.widget.TextView#onLayout(boolean, int, int, int, int)
		 */
		@Override
		protected void onLayout(final boolean changed, final int left,
				final int top, final int right, final int bottom) {

			super.onLayout(changed, left, top, right, bottom);

			final int height = getHeight();
			final int width = getWidth();

			float textSize = getTextSize();
			Paint paint = new Paint();

			paint.setTextSize(textSize);

			FontMetrics fm = paint.getFontMetrics();
			// Text height is taken from the top of the tallest glyph down to the descent, both as
			// positive numbers.
			float textHeight = Math.abs(fm.top) + Math.abs(fm.descent);
			float textWidth = paint.measureText(getText().toString());
			// Shrinks one pixel at a time until the whole text fits both width and height, with 10
			// px as the floor. Starting at 14 px and never fitting, it tries 13, 12, 11 and 10,
			// then sets 10 and stops.
			while ((width < textWidth) | (height < textHeight)) {
				if (10 >= textSize) {
					textSize = 10;
					break;
				}

				textSize--;
				paint.setTextSize(textSize);
				fm = paint.getFontMetrics();
				textHeight = Math.abs(fm.top) + Math.abs(fm.descent);
				textWidth = paint.measureText(getText().toString());
			}

			// The size found is in pixels, so COMPLEX_UNIT_PX keeps setTextSize from scaling it
			// again.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		}

	}
}
