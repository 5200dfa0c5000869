/*
 * Tests the MediaFileHandler singleton in two ways. First, a video scan that runs only once the
 * MediaParsingService it starts by intent has handled that intent. Second, a logcat dump written
 * asynchronously to a dated file in external storage.
 */
package org.videolan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.vlc.MediaParsingService;

@RunWith(RobolectricTestRunner.class)
public class MediaFileHandlerTest {
    @Test
    public void scanGivesDecodedVideoPaths() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Names with an accent, a space, a plus and a percent check that paths come back
        // undecoded-safe and exact, and that the upper-case MKV extension counts while notes.txt
        // does not.
        File sub = new File(root, "Movies/Été");
        sub.mkdirs();
        File a = new File(root, "My Movie.mp4"), b = new File(sub, "Tom+Jerry 100%.MKV");
        for (File f : new File[] {a, b, new File(root, "notes.txt")}) f.createNewFile();
        MediaFileHandler h = MediaFileHandler.getInstance();
        // Before the service has run, the result is an empty array rather than null.
        assertArrayEquals(new String[0], h.getVideoPath());

        Application app = RuntimeEnvironment.getApplication();
        h.startMediaService(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("medialibrary_init", started.getAction());
        assertEquals(MediaParsingService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services but does not run them, so the test builds the
        // service from the captured intent and delivers that intent.
        Robolectric.buildService(MediaParsingService.class, started).create().startCommand(0, 1);

        String[] paths = h.getVideoPath();
        // The order is not fixed, so the paths are sorted. "/Movies/..." sorts before "/My
        // Movie.mp4" because 'o' comes before 'y'.
        Arrays.sort(paths);
        assertArrayEquals(new String[] {b.getAbsolutePath(), a.getAbsolutePath()}, paths);
    }

    @Test
    public void startLogcatWritesDatedFile() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        MediaFileHandler.getInstance().startLogcat();
        File log = null;
        // The file is written in the background, so this polls up to 100 times at 50 ms for
        // exactly one non-empty log file.
        for (int i = 0; i < 100 && log == null; i++) {
            File[] fs = root.listFiles((d, n) -> n.startsWith("vucinema_logcat_"));
            if (fs != null && fs.length == 1 && fs[0].length() > 0) log = fs[0];
            else Thread.sleep(50);
        }
        assertNotNull(log);
        // After the year, the month, day, hour, minute and second each take one or two digits,
        // with no zero padding.
        assertTrue(log.getName(), log.getName().matches(
                "vucinema_logcat_" + year + "__\\d{1,2}_\\d{1,2}__\\d{1,2}_\\d{1,2}_\\d{1,2}\\.txt"));
        // The first line is the header logcat prints for the main buffer.
        assertEquals("--------- beginning of main", Files.readAllLines(log.toPath()).get(0));
    }
}
