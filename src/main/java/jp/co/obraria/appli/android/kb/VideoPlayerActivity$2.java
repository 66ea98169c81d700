package jp.co.obraria.appli.android.kb;

import android.media.MediaPlayer;

/**
 * Starts playback once the media is prepared and marks the app as playing video.
 */
class VideoPlayerActivity$2 implements MediaPlayer.OnPreparedListener {
	final VideoPlayerActivity activity;
	VideoPlayerActivity$2(final VideoPlayerActivity videoplayeractivity) {
		activity = videoplayeractivity;
	}
	@Override
	public void onPrepared(final MediaPlayer mp) {
		AppActivity.IS_PLAYING_VIDEO = true;
		// The static player may already have been cleared by onDestroy, so the activity finishes
		// instead of starting it.
		if (VideoPlayerActivity.mMediaPlayer == null) {
			AppActivity.setVideoFinished("error:mMediaPlayer is Null");
	  		activity.finish();
			return;
		}
		VideoPlayerActivity.mMediaPlayer.start(); 
	}
}
