// Stand-in for VLC's org.videolan.vlc.MediaParsingService (not served): on "medialibrary_init" it
// scans external storage for video files and hands their file URIs, percent-encoded as VLC gives
// them (file:///sdcard/My%20Movie.mp4), to the Medialibrary.
package org.videolan.vlc;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.videolan.medialibrary.Medialibrary;

public class MediaParsingService extends Service {
    public static final String ACTION_INIT = "medialibrary_init";
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("3gp", "avi", "flv", "m2ts",
            "m4v", "mkv", "mov", "mp4", "mpeg", "mpg", "ogv", "ts", "webm", "wmv");

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INIT.equals(intent.getAction())) {
            List<String> uris = new ArrayList<String>();
            // The walk runs synchronously on the main thread, where Android calls onStartCommand,
            // and is done before the call returns; VLC's service instead hands discovery to its
            // native media library.
            scan(Environment.getExternalStorageDirectory(), uris);
            Medialibrary.getInstance().setVideoPaths(uris.toArray(new String[0]));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static void scan(File dir, List<String> uris) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f, uris);
            } else if (isVideo(f.getName())) {
                uris.add("file://" + encodePath(f.getAbsolutePath()));
            }
        }
    }

    private static boolean isVideo(String name) {
        int dot = name.lastIndexOf('.');
        // Only these fourteen extensions count as video, fewer than VLC's media library
        // recognizes; a name with no dot, or whose only dot is its first character, is never a
        // video.
        return dot > 0 && VIDEO_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /** Percent-encodes the UTF-8 bytes of a path, keeping '/' and the unreserved characters. */
    private static String encodePath(String path) {
        StringBuilder sb = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '/' || c == '-' || c == '.' || c == '_' || c == '~') {
                sb.append(c);
            } else {
                sb.append(String.format("%%%02X", b & 0xff));
            }
        }
        return sb.toString();
    }
}
