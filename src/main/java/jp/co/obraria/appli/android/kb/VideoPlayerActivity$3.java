package jp.co.obraria.appli.android.kb;

import android.media.MediaPlayer;

/**
 * Reports the error and closes only if playback never started; that error is handled, so nothing
 * follows it. After IS_PLAYING_VIDEO is set, errors are left alone.
 */
class VideoPlayerActivity$3 implements MediaPlayer.OnErrorListener {
	final VideoPlayerActivity activity;
	VideoPlayerActivity$3(final VideoPlayerActivity videoplayeractivity) {
		activity = videoplayeractivity;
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
