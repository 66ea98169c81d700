/*
 * Plays a movie the way the app does: AppActivity.playVideo starts VideoPlayerActivity for a
 * result, play() builds that activity from the started intent and fires the surface callbacks a
 * real screen would, and the outcome is read from the engine's videoFinished calls. Robolectric's
 * MediaPlayer shadow reports every source as one second long, so the looper clock decides when a
 * movie ends.
 */
package jp.co.obraria.appli.android.kb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;

public class VideoPlayerActivityTest extends AppTestBase {
    /**
     * Stays null until a test plays something; closePlayer skips the teardown in that case.
     */
    private ActivityController<VideoPlayerActivity> player;

    @Before
    public void oneSecondOfMedia() {
        // Every data source is reported as 1000 ms long with no preparation delay, so idling the
        // looper past one second reaches the end.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void closePlayer() {
        if (player != null) {
            player.pause().stop().destroy();
        }
    }

    /** Starts the movie through AppActivity and lets the surface come up, as the system does. */
    private VideoPlayerActivity play(final String path) {
        AppActivity.playVideo(path);
        // The player is built from the exact intent AppActivity started, so it receives whatever
        // AppActivity put into it.
        final Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        // A player that finished in onCreate is never shown, so it gets no surface.
        if (VideoPlayerActivity.mSurfaceView != null && !player.get().isFinishing()) {
            final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(VideoPlayerActivity.mSurfaceView).getFakeSurfaceHolder();
            // Robolectric creates no real surface, so the callbacks registered on the fake holder
            // are fired by hand.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
        return player.get();
    }

    /** Hands the player's result back to AppActivity, as the system does when it finishes. */
    private void returnResult() {
        // The result code and intent that the player set are delivered to AppActivity through its
        // shadow.
        shadowOf(activity).receiveResult(new Intent(activity, VideoPlayerActivity.class), shadowOf(player.get()).getResultCode(),
                shadowOf(player.get()).getResultIntent());
    }

    @Test
    public void movieFromAssetsPlaysAndItsEndReportsSuccess() {
        final VideoPlayerActivity movie = play("movie/opening.mp4");
        idle();
        assertTrue(AppActivity.IS_PLAYING_VIDEO);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(VideoPlayerActivity.mMediaPlayer).getState());

        // 1500 ms is past the 1000 ms length, so completion runs, reports success once, finishes
        // the player and clears IS_PLAYING_VIDEO.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Collections.singletonList("videoFinished(success)"), Engine.calls("videoFinished"));
        assertTrue(movie.isFinishing());
        assertTrue(!AppActivity.IS_PLAYING_VIDEO);
    }

    @Test
    public void skipButtonReportsSuccessAndFinishes() {
        final VideoPlayerActivity movie = play("movie/opening.mp4");
        idle();
        final ImageView skip = ReflectionHelpers.getField(movie, "skipButton");
        assertNotNull(skip.getDrawable());
        // The skip button already has its image before showSkipButton is called, and clicking it
        // reports success without waiting for the end.
        movie.showSkipButton();
        skip.performClick();
        assertEquals(Collections.singletonList("videoFinished(success)"), Engine.calls("videoFinished"));
        assertTrue(movie.isFinishing());
    }

    @Test
    public void errorBeforePlaybackIsReportedAndLaterErrorsAreLeftAlone() {
        final VideoPlayerActivity movie = play("movie/opening.mp4");
        // No idle has run yet, so this error comes before playback and is reported with its what
        // and extra values in the message.
        shadowOf(VideoPlayerActivity.mMediaPlayer).invokeErrorListener(100, -1010);
        idle();
        assertEquals(Collections.singletonList("videoFinished(error:what:100extra:-1010)"), Engine.calls("videoFinished"));
        assertTrue(movie.isFinishing());

        // The second player is idled until it plays, so its error must add no error report;
        // counting the earlier reports first limits the check to the new calls.
        closePlayer();
        play("movie/opening.mp4");
        idle();
        final int reports = Engine.calls("videoFinished").size();
        shadowOf(VideoPlayerActivity.mMediaPlayer).invokeErrorListener(1, -1004);
        assertTrue(Engine.calls("videoFinished").subList(reports, Engine.calls("videoFinished").size()).stream()
                .noneMatch(call -> call.contains("error")));
    }

    @Test
    public void surfaceMadeAgainLeavesOnePlayerAndOneSuccess() {
        play("movie/opening.mp4");
        idle();
        final android.media.MediaPlayer first = VideoPlayerActivity.mMediaPlayer;
        final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(VideoPlayerActivity.mSurfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Destroying and re-creating the surface must release the first MediaPlayer, leave the
            // new one playing, and still produce a single success after 3000 ms.
            callback.surfaceDestroyed(holder);
            callback.surfaceCreated(holder);
        }
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(VideoPlayerActivity.mMediaPlayer).getState());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(Collections.singletonList("videoFinished(success)"), Engine.calls("videoFinished"));
    }

    @Test
    public void missingEmptyOrUnplayablePathFinishesWithItsResult() {
        // null and "" both report "path is null", and a file that cannot be played reports "video
        // unsupported"; each player is already finishing, so its result is handed back before the
        // next path is tried.
        for (String path : new String[] {null, "", "movie/missing.mp4"}) {
            final VideoPlayerActivity movie = play(path);
            assertTrue(movie.isFinishing());
            returnResult();
            closePlayer();
            // Cleared so that the @After method does not tear down this player a second time.
            player = null;
        }
        assertEquals("[videoFinished(path is null), videoFinished(path is null), videoFinished(video unsupported)]",
                Engine.calls("videoFinished").toString());
    }

    @Test
    public void screenIsKeptOnOnlyWhileThePlayerIsShown() {
        play("movie/opening.mp4");
        // The latest wake lock is the player's: it is held while the player is resumed, released
        // on pause, and taken again on resume.
        final PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        player.pause();
        assertFalse(wakeLock.isHeld());
        player.resume();
        assertTrue(wakeLock.isHeld());
    }

    @Test
    public void backKeyIsSwallowed() {
        final VideoPlayerActivity movie = play("movie/opening.mp4");
        // The back key is consumed and the player keeps running.
        assertTrue(movie.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(!movie.isFinishing());
    }

    @Test
    public void surfaceIsLetterboxedToTheVideoRatio() {
        play("movie/opening.mp4");
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) VideoPlayerActivity.mSurfaceView.getLayoutParams();
        // The surface's size minus its margins must give the video's width-to-height ratio, within
        // 0.03.
        final float width = lp.width - lp.leftMargin - lp.rightMargin;
        final float height = lp.height - lp.topMargin - lp.bottomMargin;
        assertEquals(VideoPlayerActivity.VIDEO_ASPECT_RATIO, width / height, 0.03f);
    }
}
