package jp.co.obraria.appli.android.kb;

import android.view.View;

/**
 * Skip button handler. It reports the same "success" as a normal end of playback.
 */
class VideoPlayerActivity$1 implements View.OnClickListener {
	final VideoPlayerActivity activity;
	VideoPlayerActivity$1(final VideoPlayerActivity videoplayeractivity) {
		activity = videoplayeractivity;
	}
	@Override
	public void onClick(final View v) {

		AppActivity.setVideoFinished("success");
		activity.finish();

	}
}
