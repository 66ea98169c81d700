/*
 * Checks AudioFocusManager against Robolectric's ShadowAudioManager: calls made before
 * init(activity) must not reach the system, and once focus is held, only a permanent loss gives it
 * up.
 */
package jp.co.obraria.appli.android.kb;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;

public class AudioFocusManagerTest extends AppTestBase {
    @Test
    public void requestAndAbandonReachTheAudioManagerOnlyAfterInit() {
        final ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        final AudioFocusManager focus = AudioFocusManager.getInstance();
        // Before init, these calls must leave no focus request and no abandoned listener behind.
        focus.request();
        focus.abandon();
        assertNull(audio.getLastAudioFocusRequest());
        assertNull(audio.getLastAbandonedAudioFocusListener());

        focus.init(activity);
        focus.request();
        // The listener registered with the request is the manager's own focusListener, and abandon
        // hands back that same object.
        assertSame(focus.focusListener, audio.getLastAudioFocusRequest().listener);
        focus.abandon();
        assertSame(focus.focusListener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void focusLostForGoodIsGivenUpAndTransientLossIsNot() {
        final ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        final AudioFocusManager focus = AudioFocusManager.getInstance();
        focus.init(activity);
        focus.request();
        // The test calls the registered listener directly; a transient loss must keep the focus,
        // while AUDIOFOCUS_LOSS must abandon it.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertNull(audio.getLastAbandonedAudioFocusListener());
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertSame(focus.focusListener, audio.getLastAbandonedAudioFocusListener());
    }
}
