package com.brirovia.vr.vucinemafree;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.belbetec.test_bitmap.texture;
import com.brirovia.vr.plugin.licensecheck.LicenseCheck;
import com.google.vr.ndk.base.DaydreamInternalApi;
import com.google.vr.vrcore.base.api.VrCoreUtils;
import com.google.vr.vrcore.common.api.IDaydreamManager;
import com.google.vr.vrcore.common.api.IVrCoreSdkService;
import com.landadex.subtitleparser.SubtitleParser;
import com.landadex.tool.AmtToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.torravik.media.MPMP;
import org.torravik.media.MPMPTest;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;
import org.videolan.MediaFileHandler;

/**
 * The example: plays Unity's part. It creates the activity, hands it to the plugin classes and calls
 * their entries on the files and values given as -Dexample.* properties (README), printing what comes
 * back. It does the Android host's part only where Robolectric lacks it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Built through setup(), so the activity is created, started and resumed before any plugin
     * gets it; every part of the run shares this one activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * An empty property counts as unset, so -Dexample.video= skips the parts that need a video, as
     * if the property were not given.
     */
    private static String arg(String name) {
        String value = System.getProperty("example." + name);
        return value == null || value.isEmpty() ? null : value;
    }

    private static void print(String plugin, Object what) {
        System.out.println("[" + plugin + "] " + what);
    }

    private void idle() {
        // Runs only the main-looper tasks that are already due; it does not move the clock forward
        // for delayed ones.
        shadowOf(getMainLooper()).idle();
    }

    /** The device's MediaStore, which Robolectric lacks: it lists the given video and image. */
    public static class MediaStoreProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Answers every MediaStore query with the same single row, with _id 1 and the absolute
         * path. Any URI other than video or image media gets an empty cursor, never null.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data"});
            String file = uri.getPath().endsWith("video/media") ? arg("video")
                    : uri.getPath().endsWith("images/media") ? arg("image") : null;
            if (file != null) cursor.addRow(new Object[] {1, new File(file).getAbsolutePath()});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The device's video decoder, which Robolectric lacks: Debian's ffmpeg reads the frame in the
     * middle of the video, scaled down as a device's MINI_KIND thumbnail (within 512x384; a smaller video
     * keeps its size), and Robolectric's MediaMetadataRetriever hands it on.
     */
    private static void decodeVideo(String video) throws Exception {
        long ms = durationMs(video);
        // When ffprobe fails, nothing is registered, so the retriever has no metadata or frame for
        // this path.
        if (ms < 0) return;
        File frame = File.createTempFile("frame", ".png");
        // Seeks to half the duration in seconds (90000 ms gives -ss 45.0). The min() in each
        // dimension leaves a smaller video at its own size. force_original_aspect_ratio keeps the
        // picture's shape inside the box.
        new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-ss", String.valueOf(ms / 2000.0), "-i", video,
                "-frames:v", "1", "-vf", "scale='min(511,iw)':'min(383,ih)':force_original_aspect_ratio=decrease",
                frame.getPath()).inheritIO().start().waitFor();
        Bitmap bitmap = BitmapFactory.decodeFile(frame.getPath());
        // The decoded bitmap is already in memory, so the temporary PNG is no longer needed.
        frame.delete();
        // A null bitmap means ffmpeg wrote no readable frame, and nothing is registered.
        if (bitmap == null) return;
        String path = new File(video).getAbsolutePath();
        // Keyed by absolute path, the same form texture() passes to getVideoThumbnail. The width
        // and height are those of the scaled frame.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + bitmap.getWidth());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + bitmap.getHeight());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        // The frame time is in microseconds, at the same middle point ffmpeg seeked to: 90000 ms
        // gives 45,000,000.
        ShadowMediaMetadataRetriever.addFrame(path, ms * 1000 / 2, bitmap);
    }

    /** The video's duration in milliseconds as Debian's ffprobe reads it, -1 when it can't. */
    private static long durationMs(String video) throws Exception {
        String duration = probe(video, "format=duration");
        // ffprobe prints seconds such as "12.345000", which become 12345 ms; any fraction of a
        // millisecond is cut off.
        return duration == null ? -1 : (long) (Double.parseDouble(duration) * 1000);
    }

    /**
     * The given entries of the video and its first video stream as Debian's ffprobe reads them, joined
     * by "x" (width and height give "800x400"); null when it can't.
     */
    private static String probe(String video, String entries) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries,
                "-of", "csv=p=0:s=x", video).start();
        // Only the first output line is read; with exit status 0 and no output, the result is
        // null.
        String line = new BufferedReader(new InputStreamReader(probe.getInputStream())).readLine();
        return probe.waitFor() != 0 ? null : line;
    }

    @Test
    public void run() throws Exception {
        // The order matters: texture() registers the MediaStore provider and the decoded frame.
        // licenseCheck() and daydream() run whatever properties are given.
        if (arg("video") != null || arg("image") != null) texture(arg("video"), arg("image"));
        // The player type is 0 when -Dexample.player is unset.
        if (arg("video") != null) player(arg("video"), Integer.parseInt(arg("player") == null ? "0" : arg("player")));
        if (arg("subtitle") != null) subtitles(arg("subtitle"), arg("times"));
        licenseCheck();
        if (arg("toast") != null) toast(arg("toast"));
        if (arg("folder") != null) mediaLibrary(new File(arg("folder")));
        daydream();
    }

    private void texture(String video, String image) throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        texture t = new texture();
        t.setContext(activity);
        t.proProcessVideoPath();
        print("texture", "getVideoPath() = " + Arrays.toString(t.getVideoPath()));
        t.proProcessImagesPath();
        print("texture", "getImagesPath() = " + Arrays.toString(t.getImagesPath()));
        if (video != null) {
            // The path is made absolute so it matches the key decodeVideo registers the metadata
            // and frame under.
            video = new File(video).getAbsolutePath();
            decodeVideo(video);
            byte[] png = t.getVideoThumbnail(video);
            // decodeByteArray gives null for bytes that are no image; the size is then left out of
            // the output.
            Bitmap thumbnail = BitmapFactory.decodeByteArray(png, 0, png.length);
            print("texture", "getVideoThumbnail() = " + png.length + " bytes of PNG"
                    + (thumbnail == null ? "" : ", " + thumbnail.getWidth() + "x" + thumbnail.getHeight()));
        }
        if (image != null) {
            image = new File(image).getAbsolutePath();
            print("texture", "setTextureImg() = " + Arrays.toString(t.setTextureImg(image, 1)));
            print("texture", "opencvPicDetect() = " + t.opencvPicDetect(image) + " (0 2D, 1 side-by-side, 2 top-bottom)");
        }
        if (video != null) {
            print("texture", "PicDetect2D3D() = " + t.PicDetect2D3D(video, false) + " (0 2D, 1 side-by-side, 2 top-bottom)");
        }
    }

    private void player(String video, int type) throws Exception {
        String path = new File(video).getAbsolutePath();
        // A one-element array lets the create listener lambda hand back the player it sees.
        MediaPlayer[] created = new MediaPlayer[1];
        if (type == MPMP.PV_PLAYER__IjkExoMediaPlayer) {
            // Robolectric has no decoders: the tests' pass-through H.264 and silent AAC ones
            MPMPTest.decoder(MediaFormat.MIMETYPE_VIDEO_AVC, true);
            MPMPTest.decoder(MediaFormat.MIMETYPE_AUDIO_AAC, false);
        } else {
            // Robolectric's MediaPlayer plays no media: it is told the file's duration.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                    new ShadowMediaPlayer.MediaInfo((int) durationMs(path), 0));
            ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        }
        MPMP mpmp = new MPMP(activity);
        mpmp.setMediaPlayer(type); // the libMPMP stand-in prints what Unity's side receives
        mpmp.Load("file://" + path);
        play(mpmp, 10000);
        // A size is only reported when a MediaPlayer was created; on the decoder path, created[0]
        // stays null.
        String size = created[0] == null ? null : probe(path, "stream=width,height");
        if (size != null) {
            // Once prepared, a device's decoder reports the video's size, as ffprobe reads it.
            MediaPlayer.OnVideoSizeChangedListener listener =
                    ReflectionHelpers.getField(created[0], "mOnVideoSizeChangedListener");
            String[] wh = size.split("x");
            // The string "800x400" gives width 800 and height 400.
            listener.onVideoSizeChanged(created[0], Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
        }
        print("MPMP", "IsPlaying() = " + mpmp.IsPlaying() + ", GetDuration() = " + mpmp.GetDuration()
                + " s, video " + mpmp.GetVideoWidth() + "x" + mpmp.GetVideoHeight());
        // Playback is already running here, so play() waits the full second instead of returning
        // early.
        play(mpmp, 1000);
        print("MPMP", "after 1 s: GetCurrentPosition() = " + mpmp.GetCurrentPosition() + " s");
        mpmp.Pause();
        mpmp.Destroy();
    }

    /** Runs the main looper, and the players' own threads, for up to ms, or until playing starts. */
    private static void play(MPMP mpmp, int ms) throws InterruptedException {
        // It returns early only if playback was stopped on entry and then starts. Each of the ms /
        // 10 steps moves the looper clock 10 ms and sleeps 10 ms of real time for the players'
        // threads; 10000 ms gives 1000 steps.
        boolean wasPlaying = mpmp.IsPlaying();
        for (int i = 0; i < ms / 10 && (wasPlaying || !mpmp.IsPlaying()); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private void subtitles(String file, String times) throws Exception {
        SubtitleParser parser = SubtitleParser.instance();
        parser.setContext(activity);
        print("SubtitleParser", "openSubtitle(" + file + ") = " + parser.openSubtitle(file));
        // Times are comma-separated milliseconds, such as "1000, 2500". Each is trimmed, empty
        // entries are skipped, and null queries nothing.
        for (String t : (times == null ? "" : times).split(",")) {
            if (t.isEmpty()) continue;
            print("SubtitleParser", "querySubtitle(" + t + ") = \""
                    + parser.querySubtitle(Integer.parseInt(t.trim())).replace("\r\n", "\\r\\n") + "\"");
        }
        parser.closeSubtitle();
    }

    private void licenseCheck() {
        LicenseCheck check = LicenseCheck.getInstance();
        check.setUnityActivity(activity);
        // These are the GameObject and method names the license messages are addressed to.
        check.setUnityMessageParameter("LicenseReceiver", "OnLicenseMessage");
        print("LicenseCheck", "doCheck() = " + check.doCheck());
        idle(); // the answer comes on the main thread; UnityPlayer's stand-in prints each message
        check.destroy();
    }

    private void toast(String text) {
        AmtToast.getInstance().showToast(activity, text);
        // The toast is shown through the main looper, so it must be idled before ShadowToast can
        // see it.
        idle();
        TextView view = (TextView) ShadowToast.getLatestToast().getView();
        print("AmtToast", "shown: \"" + view.getText() + "\", gravity " + ShadowToast.getLatestToast().getGravity());
    }

    private void mediaLibrary(File folder) {
        // The host's part: the device's external storage is the given folder.
        ShadowEnvironment.setExternalStorageDirectory(folder.getAbsoluteFile().toPath());
        MediaFileHandler handler = MediaFileHandler.getInstance();
        handler.startMediaService(activity);
        // Robolectric starts no service by itself: run the one that was asked for.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // The service is started with flags 0 and start id 1.
        Robolectric.buildService(org.videolan.vlc.MediaParsingService.class, started).create().startCommand(0, 1);
        print("MediaFileHandler", "getVideoPath() = " + Arrays.toString(handler.getVideoPath()));
    }

    private void daydream() {
        // The host's part: a VR-ready device with VrCore (client API 5) and a stand-in VrCore SDK
        // service that prints what it receives.
        String vrcore = VrCoreUtils.VRCORE_PACKAGE;
        // The high-performance VR feature and the VrCore package with its client API version in
        // metadata make the device count as VR-ready.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE, true);
        PackageInfo info = new PackageInfo();
        info.packageName = vrcore;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = vrcore;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt(VrCoreUtils.CLIENT_API_VERSION_KEY, 5);
        shadowOf(activity.getPackageManager()).installPackage(info);
        final IDaydreamManager manager = new IDaydreamManager.Stub() {
            @Override public void registerDaydreamIntent(PendingIntent intent) {
                print("VrCore", "registerDaydreamIntent(" + intent + ")");
            }
            @Override public void unregisterDaydreamIntent() {
                print("VrCore", "unregisterDaydreamIntent()");
            }
        };
        // Binding with this intent yields the given IVrCoreSdkService binder, which hands out the
        // printing manager.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(vrcore + ".BIND_SDK_SERVICE").setPackage(vrcore),
                new ComponentName(vrcore, "VrCoreSdkService"),
                new IVrCoreSdkService.Stub() {
                    @Override public IDaydreamManager getDaydreamManager() { return manager; }
                });
        DaydreamInternalApi api = new DaydreamInternalApi(activity);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        PendingIntent intent = PendingIntent.getActivity(activity, 0,
                new Intent(activity, activity.getClass()), PendingIntent.FLAG_IMMUTABLE);
        print("DaydreamInternalApi", "registerDaydreamIntent() = " + api.registerDaydreamIntent(intent));
        idle(); // connects, then the queued request is sent
        // It unregisters before close(), while the service connection still exists.
        api.unregisterDaydreamIntent();
        api.close();
    }
}
