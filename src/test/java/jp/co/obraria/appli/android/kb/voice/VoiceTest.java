/*
 * Tests MP3 voice playback driven the way the engine drives it, against an HTTP server started for
 * each test. Each test prepares a voice, which downloads it into the voice cache or finds it
 * there, and then plays it into Robolectric's AudioTrack. A listener on that track counts the PCM
 * bytes and channels. Progress is seen through the engine calls the Engine recorder keeps, so the
 * tests wait on those calls rather than on fixed times. The server counts requests per voice code,
 * which shows when a cached file spared a download and how many tries a missing voice took.
 */
package jp.co.obraria.appli.android.kb.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import jp.co.obraria.appli.android.kb.AppTestBase;
import jp.co.obraria.appli.android.lsnemp3voiceplayer.Mp3Header;
import jp.co.obraria.appli.android.lsnevoiceplayer.LsneVoicePlayer.VoicePlayerStatus;
import jp.co.obraria.appli.android.lsnevoiceplayer.VoiceCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.Engine;
import standin.ShadowEngineCallbacks;

/**
 * Voice playback as the engine calls it, against a local server that serves a small mono MP3 for
 * the codes that start with "v" and a joint-stereo one for those that start with "j".
 */
public class VoiceTest extends AppTestBase {
    /**
     * Loaded from test resources once and then reused by later tests in the same run.
     */
    private static byte[] mp3;
    private static byte[] jointStereo;
    private HttpServer server;
    /**
     * Written from the server's handler threads and read from the test thread, so the map and its
     * counters are concurrent.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
    /**
     * Filled by the audio data listener as playback writes PCM to the track.
     */
    private final AtomicLong pcmBytes = new AtomicLong();
    private final AtomicInteger pcmChannels = new AtomicInteger();

    @Before
    public void serveVoices() throws IOException {
        if (mp3 == null) {
            try (InputStream in = VoiceTest.class.getResourceAsStream("/voice/tone.mp3")) {
                mp3 = in.readAllBytes();
            }
            try (InputStream in = VoiceTest.class.getResourceAsStream("/voice/joint_stereo.mp3")) {
                jointStereo = in.readAllBytes();
            }
        }
        // Port 0 lets the OS choose a free port, which is read back below for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/voice/", exchange -> {
            final String code = exchange.getRequestURI().getPath().substring("/voice/".length());
            hits.computeIfAbsent(code, c -> new AtomicInteger()).incrementAndGet();
            // A code starting with "v" gets the mono file and one starting with "j" gets the
            // joint-stereo file. Any other code, such as "missing", gets no body and a 404.
            final byte[] body = code.startsWith("v") ? mp3 : code.startsWith("j") ? jointStereo : null;
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        // Points voice downloads at this server. Clearing the property, as one test does, leaves
        // downloads with nowhere to go.
        System.setProperty(ShadowEngineCallbacks.VOICE_BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/voice/");
        // Fixes AudioTrack's minimum buffer size at 4096 bytes under Robolectric.
        ShadowAudioTrack.setMinBufferSize(4096);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            pcmBytes.addAndGet(data.length);
            pcmChannels.set(format.getChannelCount());
        });
        // Empties the voice cache so files cached by an earlier test do not let a prepare skip its
        // download.
        LsneMp3VoiceWrapper.clearCache();
    }

    @After
    public void stopServer() {
        System.clearProperty(ShadowEngineCallbacks.VOICE_BASE_URL);
        server.stop(0);
    }

    /**
     * Cached voices are stored under the cache directory in files named by their code.
     */
    private File cached(final String code) {
        return new File(VoiceCache.getCacheDirPath(activity), code);
    }

    private static void waitForEngine(final String call) {
        waitFor(() -> Engine.calls().contains(call));
    }

    @Test
    public void prepareDownloadsAndPlayDecodesToTheAudioTrack() {
        final LsneMp3VoiceWrapper voice = new LsneMp3VoiceWrapper("v001", "", 80, 11, 22);
        voice.prepare();
        // The last argument is true after a download. The cached-voice test shows it is false when
        // the file was already there.
        waitForEngine("onReadyToPlay(11, 22, true)");
        assertEquals(mp3.length, cached("v001").length());
        assertEquals(VoicePlayerStatus.Prepared.ordinal(), voice.getStatusInt());

        voice.play();
        waitForEngine("onPlaybackFinished(11, 22)");
        assertTrue(Engine.calls().contains("willStartPlaying(11, 22)"));
        assertEquals(VoicePlayerStatus.Played.ordinal(), voice.getStatusInt());
        // half a second of 16-bit mono at 44.1 kHz
        assertTrue("pcm " + pcmBytes.get(), pcmBytes.get() >= 40000 && pcmBytes.get() <= 50000);
        voice.release();
    }

    @Test
    public void jointStereoVoicePreparesAndPlaysAsTwoChannels() {
        final LsneMp3VoiceWrapper voice = new LsneMp3VoiceWrapper("j001", "", 80, 12, 23);
        voice.prepare();
        waitForEngine("onReadyToPlay(12, 23, true)");
        voice.play();
        waitForEngine("onPlaybackFinished(12, 23)");
        // The joint-stereo file reaches the track as two channels.
        assertEquals(2, pcmChannels.get());
        assertTrue("pcm " + pcmBytes.get(), pcmBytes.get() > 0);
        voice.release();
    }

    @Test
    public void releasedVoicesGiveBackTheirDecoders() {
        // Creating and releasing 300 voices first shows that release gives back what each voice
        // took. A later voice can still decode after that.
        for (int i = 0; i < 300; i++) {
            new LsneMp3VoiceWrapper("v040", "", 80, 1, 2).release();
        }
        final LsneMp3VoiceWrapper voice = new LsneMp3VoiceWrapper("v041", "", 80, 3, 4);
        voice.prepare();
        waitForEngine("onReadyToPlay(3, 4, true)");
        voice.play();
        waitForEngine("onPlaybackFinished(3, 4)");
        assertTrue("pcm " + pcmBytes.get(), pcmBytes.get() > 0);
        voice.release();
    }

    @Test
    public void cachedVoiceIsReadyWithoutDownloadAndItsTimeRefreshed() {
        new LsneMp3VoiceWrapper("v002", "", 80, 1, 2).prepare();
        waitForEngine("onReadyToPlay(1, 2, true)");
        // Sets the cached file's modified time to a known past value, 1000000000000 ms.
        assertTrue(cached("v002").setLastModified(1000000000000L));

        new LsneMp3VoiceWrapper("v002", "", 80, 3, 4).prepare();
        waitForEngine("onReadyToPlay(3, 4, false)");
        // Only the first prepare reached the server.
        assertEquals(1, hits.get("v002").get());
        // Finding the voice in the cache moves its modified time forward, which keeps it out of
        // the oldest-first pruning.
        assertTrue(cached("v002").lastModified() > 1000000000000L);
    }

    @Test
    public void stopAbortsPlayback() {
        final LsneMp3VoiceWrapper voice = new LsneMp3VoiceWrapper("v003", "", 80, 5, 6);
        voice.prepare();
        waitForEngine("onReadyToPlay(5, 6, true)");
        voice.play();
        waitFor(() -> voice.getStatusInt() == VoicePlayerStatus.Playing.ordinal());
        voice.stop();
        // The status becomes Aborted as soon as stop returns.
        assertEquals(VoicePlayerStatus.Aborted.ordinal(), voice.getStatusInt());
        // A stopped voice still reports playback finished to the engine.
        waitForEngine("onPlaybackFinished(5, 6)");
        // Fewer bytes than the low bound for the full half second, so the decode was cut short.
        assertTrue("pcm " + pcmBytes.get(), pcmBytes.get() < 40000);
    }

    @Test
    public void unknownVoiceFailsAfterItsRetries() {
        final LsneMp3VoiceWrapper voice = new LsneMp3VoiceWrapper("missing", "", 80, 7, 8);
        voice.prepare();
        waitForEngine("didFailToPrepare(7, 8)");
        // The server saw five requests for the missing voice before the failure was reported, and
        // no file was left in the cache.
        assertEquals(5, hits.get("missing").get());
        assertEquals(VoicePlayerStatus.FailedPrepare.ordinal(), voice.getStatusInt());
        assertFalse(cached("missing").exists());
    }

    @Test
    public void fetchMultipleFilesReportsWhetherEveryCodeArrived() {
        LsneMp3VoiceWrapper.fetchMultipleFiles(new String[] {"v010", "v011"}, 33);
        // The flag is true only when every code arrived. One missing code, or no base URL, gives
        // false.
        waitForEngine("onDownloadFinished(33, true)");
        assertTrue(cached("v010").isFile() && cached("v011").isFile());

        LsneMp3VoiceWrapper.fetchMultipleFiles(new String[] {"v010", "missing"}, 34);
        waitForEngine("onDownloadFinished(34, false)");

        System.clearProperty(ShadowEngineCallbacks.VOICE_BASE_URL);
        LsneMp3VoiceWrapper.fetchMultipleFiles(new String[] {"v012"}, 35);
        waitForEngine("onDownloadFinished(35, false)");
    }

    @Test
    public void clearCacheEmptiesTheVoiceCache() {
        new LsneMp3VoiceWrapper("v020", "", 80, 1, 2).prepare();
        waitForEngine("onReadyToPlay(1, 2, true)");
        LsneMp3VoiceWrapper.clearCache();
        assertEquals(0, VoiceCache.findCacheFileList(activity).size());
    }

    @Test
    public void downloadPrunesTheOldestFiftyOnceFiveHundredAreCached() throws IOException {
        final Context context = activity;
        new File(VoiceCache.getCacheDirPath(context)).mkdirs();
        // Makes 500 empty cache files whose modified times rise one second apart, so old000 is the
        // oldest.
        for (int i = 0; i < 500; i++) {
            final File file = cached(String.format("old%03d", i));
            file.createNewFile();
            file.setLastModified(1000000000000L + i * 1000L);
        }
        new LsneMp3VoiceWrapper("v030", "", 80, 1, 2).prepare();
        waitForEngine("onReadyToPlay(1, 2, true)");
        // The download pruned the 50 oldest files and added its own: 500 - 50 + 1 = 451. old000 to
        // old049 are gone and old050 is the oldest file kept.
        assertEquals(451, VoiceCache.findCacheFileList(context).size());
        assertFalse(cached("old049").exists());
        assertTrue(cached("old050").exists() && cached("v030").exists());
    }

    @Test
    public void mp3HeaderIsReadWithAndWithoutAnId3v2Tag() {
        // An ID3v2 tag is a 10-byte header followed by a body.
        final byte[] tag = new byte[10 + 257];
        // The last four bytes are the tag size as syncsafe bytes, 7 bits each: 2 * 128 + 1 = 257,
        // which matches the body length above.
        System.arraycopy(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 2, 1}, 0, tag, 0, 10);
        final byte[] tagged = Arrays.copyOf(tag, tag.length + mp3.length);
        System.arraycopy(mp3, 0, tagged, tag.length, mp3.length);
        // Both the plain and the tagged file must give the same header values, so the tag is
        // skipped by its declared size.
        for (byte[] data : new byte[][] {mp3, tagged}) {
            final Mp3Header header = new Mp3Header();
            header.analyze(data);
            assertEquals(64, header.getBitrate());
            assertEquals(44100, header.getSamplingRate());
            assertEquals(1, header.getNumChannels());
            assertEquals(2, header.getChannel());
        }
    }
}
