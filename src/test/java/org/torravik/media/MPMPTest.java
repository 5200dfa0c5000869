/*
 * Robolectric tests of MPMP, which builds one of three player backends chosen by a type number and
 * reports numbered events for each player id through libmpmp.UnitySide. Shadow media classes
 * supply durations, load failures, tracks and codecs, and a local HTTP server feeds the ExoPlayer
 * test. Each test drains the queued events and compares them as a space-separated list of codes.
 * The player and its type are static, so setUp resets them before every test.
 */
package org.torravik.media;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import libmpmp.UnitySide;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.exo.IjkExoMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MPMPTest {
    private Activity activity;
    /**
     * Every MediaPlayer the shadow creates, in creation order, so the last entry belongs to the
     * latest load.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        new MPMP().setMediaPlayer(-1); // the player and its type are static: start from none
        // Drains any events left over from an earlier test, so each test sees only its own.
        UnitySide.takeEvents();
    }

    private MPMP player(int type) {
        MPMP m = new MPMP(activity);
        m.setMediaPlayer(type);
        return m;
    }

    /** A file URI of an existing file that the host plays for durationMs. */
    private String file(String name, int durationMs) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        Files.write(f.toPath(), new byte[16]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new MediaInfo(durationMs, 0));
        return "file://" + f.getPath();
    }

    /** The events Unity received for m since the last call, without m's id. */
    private static String events(MPMP m) {
        // Events arrive as "id:code" tokens, so for id 5, "5:0 5:2 5:1" becomes "0 2 1". The \b
        // stops "5:" from matching inside "15:".
        return UnitySide.takeEvents().replaceAll("\\b" + m.GetId() + ":", "").trim();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times. Each time it advances the main looper by 5 ms and sleeps 5 ms of
     * real time so that background player threads can progress, then it asserts the condition one
     * last time.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void setMediaPlayerBuildsEachTypeAndRegistersIt() {
        MPMP m = new MPMP(activity);
        // The id stays -1 until a player is built.
        assertEquals(-1, m.GetId());
        Class<?>[] types = {AndroidMediaPlayer.class, IjkMediaPlayer.class, IjkExoMediaPlayer.class};
        int previous = -1;
        for (int type = 0; type < 3; type++) {
            m.setMediaPlayer(type);
            assertEquals(types[type], ReflectionHelpers.getStaticField(MPMP.class, "m_MediaPlayer").getClass());
            int[] state = UnitySide.state(m.GetId());
            assertEquals(1, state[0]);
            assertTrue("surface texture of player " + type, state[1] > 0);
            assertTrue(m.IsInitialized());
            // After a switch, the index-0 state of the previous id reads 0 again, while the new id
            // reads 1 and has a positive surface texture.
            if (previous != -1) assertEquals(0, UnitySide.state(previous)[0]);
            previous = m.GetId();
        }
    }

    @Test
    public void loadReportsByScheme() throws Exception {
        MPMP m = player(0);
        m.Load(file("a.mp4", 3000));
        idle();
        // With autoplay on by default, a good file gives 0 2 1 after idling and plays. The 3000 ms
        // duration is read back as 3.0 seconds.
        assertEquals("0 2 1", events(m));
        assertTrue(m.IsPlaying());
        assertEquals(3.0, m.GetDuration(), 0);

        // A path without a scheme fails at once, with no idle needed: event 5 and the ERROR state.
        m.Load("/sdcard/a.mp4");
        assertEquals("5", events(m));
        assertEquals(MPMP.State.ERROR, m.getState());

        Uri content = Uri.parse("content://media/external/video/media/7");
        // A content URI is registered through the context-based data source, and the last created
        // player is checked to have that Uri as its source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, content), new MediaInfo(5000, 0));
        m.Load(content.toString());
        idle();
        assertEquals("0 2 1", events(m));
        assertEquals(content, shadowOf(players.get(players.size() - 1)).getSourceUri());

        File broken = new File(activity.getCacheDir(), "broken.mp4");
        Files.write(broken.toPath(), new byte[1]);
        // The shadow throws on setDataSource, so event 5 arrives without idling.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getPath()), new java.io.IOException("bad"));
        m.Load("file://" + broken.getPath());
        assertEquals("5", events(m));

        // A file URI of a missing file gives 5 and the logged message below.
        m.Load("file:///sdcard/missing.mp4");
        idle();
        assertEquals("5", events(m));
        assertEquals(MPMP.State.ERROR, m.getState());
        assertTrue(ShadowLog.getLogsForTag("MPMP").stream()
                .anyMatch(l -> l.msg.equals("Error: file don't exists! : /sdcard/missing.mp4")));
    }

    @Test
    public void controlsAndPlayerEvents() throws Exception {
        MPMP m = player(0);
        m.SetAutoPlay(false);
        m.Load(file("b.mp4", 120000));
        // IsLoading is true between Load and the idle that completes preparing, and with autoplay
        // off only 0 1 follows.
        assertTrue(m.IsLoading());
        idle();
        assertEquals("0 1", events(m));
        assertFalse(m.IsPlaying());
        assertEquals(120.0, m.GetDuration(), 0);
        MediaPlayer mp = players.get(players.size() - 1);
        // From here, the shadow fails the test on any call made in a state where a real player
        // would throw.
        shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // as a device throws

        m.Play();
        assertEquals("2", events(m));
        // With true the value is read as a fraction of the duration: 0.25 of 120 s is 30 s.
        m.SeekTo(0.25f, true);
        idle();
        assertEquals(30.0, m.GetCurrentPosition(), 0.01);
        // With false the value is in seconds, and -5 ends at 0.
        m.SeekTo(-5, false);
        idle();
        assertEquals(0.0, m.GetCurrentPosition(), 0.01);

        // Balance 0.5 scales the left channel by 1 - 0.5, so left is 0.8*0.5 = 0.4 and right stays
        // 0.8. A negative balance mirrors this.
        m.SetVolume(0.8f);
        m.SetBalance(0.5f);
        assertEquals(0.4f, shadowOf(mp).getLeftVolume(), 1e-6);
        assertEquals(0.8f, shadowOf(mp).getRightVolume(), 1e-6);
        m.SetBalance(-0.5f);
        assertEquals(0.8f, shadowOf(mp).getLeftVolume(), 1e-6);
        assertEquals(0.4f, shadowOf(mp).getRightVolume(), 1e-6);
        m.SetLooping(true);
        assertTrue(mp.isLooping());
        m.SetLooping(false);

        m.Pause();
        assertEquals("3", events(m));
        assertTrue(m.IsPaused());
        // After a seek to 10 and Stop, Play prepares again: the events are 2 1 and the position
        // restarts at 0.
        m.SeekTo(10, false);
        m.Stop();
        m.Play(); // prepared again, then started
        idle();
        assertEquals("2 1", events(m));
        assertTrue(mp.isPlaying());
        assertEquals(0.0, m.GetCurrentPosition(), 0.01);

        // The listener is read from the MediaPlayer's private field and called twice with the same
        // size, and only one 8 event is expected.
        MediaPlayer.OnVideoSizeChangedListener size = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
        size.onVideoSizeChanged(mp, 320, 180);
        size.onVideoSizeChanged(mp, 320, 180);
        assertEquals("8", events(m));
        assertEquals(320, m.GetVideoWidth());
        assertEquals(180, m.GetVideoHeight());

        // Seeking past the 120 s end leaves the position at 120 and gives event 6 with
        // PLAYBACKCOMPLETED.
        m.SeekTo(200, false);
        idle();
        assertEquals(120.0, m.GetCurrentPosition(), 0.01);
        assertEquals("6", events(m));
        assertEquals(MPMP.State.PLAYBACKCOMPLETED, m.getState());

        m.Play();
        shadowOf(mp).invokeErrorListener(100, 0); // server died while playing: reloaded, no ERROR
        idle();
        String reload = events(m);
        // Only the first two and the last codes of the reload are fixed, and no 5 may appear.
        assertTrue(reload, reload.startsWith("2 0 ") && reload.endsWith(" 1") && !reload.contains("5"));
        m.Play();
        // This error, unlike the one above, ends in 5 and ERROR, and the video width goes back to
        // 0.
        shadowOf(mp).invokeErrorListener(1, -1004);
        assertEquals("2 5", events(m));
        assertEquals(MPMP.State.ERROR, m.getState());
        assertFalse(m.IsPlaying());
        assertEquals(0, m.GetVideoWidth());
    }

    @Test
    public void drawAfterFrameAvailableAndDestroy() throws Exception {
        MPMP m = player(0);
        int id = m.GetId();
        assertFalse(m.Draw());
        assertEquals(0, UnitySide.state(id)[4]);
        m.Load(file("c.mp4", 2000));
        idle();
        // Draw stays false after loading until a frame is signalled, is true once, then false
        // again until the next frame.
        assertFalse(m.Draw());
        m.onFrameAvailable(null);
        assertTrue(m.Draw());
        assertFalse(m.Draw());
        assertEquals(3, UnitySide.state(id)[4]);

        // Destroy releases the id (-1), clears its index-0 state, moves to END, and makes Draw
        // return false.
        m.Destroy();
        assertEquals(-1, m.GetId());
        assertEquals(0, UnitySide.state(id)[0]);
        assertEquals(MPMP.State.END, m.getState());
        assertFalse(m.Draw());
    }

    private static MediaFormat audio(int bitRate) {
        MediaFormat f = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        // A bit rate of 0 leaves the key unset, giving an audio track without a bit rate.
        if (bitRate > 0) f.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        return f;
    }

    @Test
    public void ijkPlayerAudioTracks() throws Exception {
        String url = file("d.mkv", 1000);
        DataSource source = DataSource.toDataSource(Uri.parse(url).getPath());
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 180), new byte[0]);
        // Track 0 is video and tracks 1 to 3 are audio with 128000, no bit rate and 64000. With
        // these, the test expects an audio track count of 2.
        for (int bitRate : new int[] {128000, 0, 64000}) ShadowMediaExtractor.addTrack(source, audio(bitRate), new byte[0]);
        MPMP m = player(1);
        m.Load(url);
        idle();
        assertEquals("0 2 1", events(m));

        assertEquals(2, m.GetAudioTrackCount());
        assertEquals(1, m.GetSelectedAudioTrack());
        assertEquals(0, m.GetSelectedVideoTrack());
        m.SelectTrack(3);
        assertEquals(3, m.GetSelectedAudioTrack());
        m.SelectTrack(4);
        // Index 4 is past the last track, so the selection stays at 3.
        assertEquals(3, m.GetSelectedAudioTrack());
        m.DeSelectTrack(3);
        assertEquals(3, m.GetSelectedAudioTrack()); // none selected: the audio track count
        m.SelectTrack(2);
        assertEquals(2, m.GetSelectedAudioTrack());
    }

    /** The host's decoder for mime (the example uses it too): video frames pass through, each AAC frame gives 1024 mono samples. */
    public static void decoder(String mime, boolean video) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(mime).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
                        .setColorFormats(video ? new int[] {0x7F420888} : null)
                        .setProfileLevels(video ? new CodecProfileLevel[] {level} : new CodecProfileLevel[0]).build())
                .build());
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(65536, 65536, video
                ? (in, out) -> out.put(in)
                : (in, out) -> { in.position(in.limit()); out.put(new byte[2048]); }));
    }

    @Test
    public void exoPlayerResolutionsAndYouTubeStream() throws Exception {
        decoder("video/avc", true);
        decoder("audio/mp4a-latm", false);
        AtomicInteger audioBytes = new AtomicInteger();
        // Sums the bytes written to any AudioTrack, to prove the separate audio stream is decoded
        // and played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioBytes.addAndGet(data.length));
        // Port 0 picks a free port. Each request path is served from the test resources under
        // /media.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            byte[] body = MPMPTest.class.getResourceAsStream("/media" + x.getRequestURI().getPath()).readAllBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        String token = "_AMT_YOUTUBE_SEND_TOKEN_";
        MPMP m = player(2);
        try {
            // The video URL is followed by the token, "audio=" and the audio URL, then the token
            // and "extension=mp4".
            m.Load(base + "/v.mp4" + token + "audio=" + base + "/a.m4a" + token + "extension=mp4");
            until(m::IsPlaying);
            assertEquals("0 8 2 1", events(m));
            assertEquals(90, m.getCurrentVideoResolution());
            assertEquals(160, m.GetVideoWidth());
            until(() -> audioBytes.get() > 0);

            m.setVideoSelectedTrack(54); // before any getVideoResolutionList
            until(() -> m.GetVideoHeight() == 54);
            assertEquals(54, m.getCurrentVideoResolution());
            // The resolutions are listed in the order 90 then 54.
            assertArrayEquals(new int[] {90, 54}, m.getVideoResolutionList());
            m.setVideoSelectedTrack(720);
            // After asking for 720, auto selection brings the height back to 90.
            m.setVideoSelectedAuto();
            until(() -> m.GetVideoHeight() == 90);
            assertEquals(90, m.getCurrentVideoResolution());
        } finally {
            m.Destroy(); // while ExoPlayer's playback thread still runs
            http.stop(0);
        }
    }
}
