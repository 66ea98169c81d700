package jp.co.obraria.appli.android.kb;

import android.media.AudioManager;

/**
 * Focus listener that gives focus up again when it is lost for good.
 */
class AudioFocusManager$1 implements AudioManager.OnAudioFocusChangeListener {
    final AudioFocusManager manager;

    AudioFocusManager$1(AudioFocusManager audiofocusmanager) {
        manager = audiofocusmanager;
    }

    @Override
    public void onAudioFocusChange(int i) {
        // -1 is AUDIOFOCUS_LOSS; transient losses and gains are ignored. The activity is read
        // without a null check, so init must have run first.
        if (i == -1) {
            AppActivity.getContext();
            ((AudioManager) AudioFocusManager.activity.getSystemService("audio")).abandonAudioFocus(manager.focusListener);
        }
    }
}
