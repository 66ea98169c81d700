package jp.co.obraria.appli.android.kb;

import android.media.MediaPlayer;

/**
 * Finishes with success when playback ends.
 */
class VideoPlayerActivity$4 implements MediaPlayer.OnCompletionListener {
	final VideoPlayerActivity activity;
	VideoPlayerActivity$4(final VideoPlayerActivity videoplayeractivity) {
		activity = videoplayeractivity;
	}
	@Override
	public void onCompletion(final MediaPlayer mp) {
		// A completion that arrives while the activity is paused is ignored, so it does not finish
		// in the background.
		if(!VideoPlayerActivity.ON_PAUSED){
			AppActivity.setVideoFinished("success");
			activity.finish();
		}
	}
}
