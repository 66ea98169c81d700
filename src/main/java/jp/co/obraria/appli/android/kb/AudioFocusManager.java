/*
 * Requests and abandons music-stream audio focus through the system AudioManager for one shared
 * AppActivity. getInstance creates a single instance on first use, and that instance owns the
 * focus listener. init stores the activity in a static field, and request and abandon do nothing
 * until it is set. The nested listener gives focus back once it is lost for good.
 */
package jp.co.obraria.appli.android.kb;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusManager {
    private static AudioFocusManager instance = null;

    /**
     * Static, so it is shared by every caller and by the nested listener, which reads it directly.
     */
    static AppActivity activity;
	/**
	 * The same listener object goes to both request and abandon, because AudioManager uses it to
	 * match an abandon to its earlier request.
	 */
	AudioManager.OnAudioFocusChangeListener focusListener = new FocusLossListener(this);
	
	private AudioFocusManager() {
		
	}
	
	/**
	 * Creates the instance on the first call, with no locking.
	 */
	public static AudioFocusManager getInstance() {
		if (instance == null) {
			instance = new AudioFocusManager();
		}
		
		return instance;
	}
	
	public void abandon() {
		if (activity != null) {
			((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
		}
	}
	
	public void init(AppActivity activityObj) {
		activity = activityObj;
	}
	
	public void request() {
		if (activity != null) {
			((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
	}

	static class FocusLossListener implements AudioManager.OnAudioFocusChangeListener {
		final AudioFocusManager manager;

		FocusLossListener(AudioFocusManager manager) {
			this.manager = manager;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Transient losses and gains are ignored. The activity is read without a null check,
			// so init must have run first.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				((AudioManager) AudioFocusManager.activity.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(manager.focusListener);
			}
		}
	}
}
