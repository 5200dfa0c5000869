/*
 * Holds one lazily created shared instance that starts the media parsing service, reads the
 * Medialibrary's video paths and turns them from URIs into decoded file paths, and can launch a
 * logcat process that writes to a timestamped file on external storage. startMediaService stores
 * the Context it receives, but getVideoPath and startLogcat do not use it, so they can be called
 * without starting the service first. Failures in these steps are caught and printed, so callers
 * get empty or partial results rather than exceptions.
 */
package org.videolan;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.videolan.medialibrary.Medialibrary;
import org.videolan.vlc.MediaParsingService;

public class MediaFileHandler {
    private static final String TAG = "MediaFileHandler";
    private static final String AMT_TAG = " AMT_TAG ";
    public static final boolean GLOBAL_DEBUG_CONFIG = false;
    private static final boolean DEBUG_INFO = true || GLOBAL_DEBUG_CONFIG;

    private static MediaFileHandler mInstance;
    private Context mContext;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MediaFileHandler getInstance() {
        if(null == mInstance) {
            mInstance = new MediaFileHandler();
        }
        if (DEBUG_INFO)
            LogInfo("MediaFileHandler mInstance.hash:" + mInstance.hashCode());
        return mInstance;
    }

    public void startMediaService(Context context) {
        if (DEBUG_INFO) LogInfo("mContext:" + context.getClass());
        mContext = context;
        mContext.startService(new Intent(MediaParsingService.ACTION_INIT, null, mContext, MediaParsingService.class));
    }

    private String formatPath(String path) {
        String new_formatted_path = "";
        try {
            URI uri = new URI(path);
            new_formatted_path = URLDecoder.decode(uri.getRawPath(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new_formatted_path;
    }


    /**
     * Get the video paths stored in the Medialibrary.
     * The paths from Medialibrary.getVideoPaths() are URIs and get URL-decoded here.
     * @return array of the decoded video paths.
     */
    public String[] getVideoPath() {
        String[] temp_paths = new String[0];
        ArrayList<String> formatted_paths = new ArrayList<String>();
        try {
            temp_paths = Medialibrary.getInstance().getVideoPaths();
            for(String path : temp_paths) {
                formatted_paths.add(formatPath(path));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When there are as many decoded paths as original ones, toArray copies the decoded
        // strings into temp_paths and returns that same array instead of allocating a new one.
        return formatted_paths.toArray(temp_paths);
    }

    public void startLogcat() {
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (DEBUG_INFO) LogInfo("dirPath:  " + dirPath);

        // Calendar months are zero-based, so one is added. No field is zero-padded, so minute 5 is
        // written as "5" and not "05".
        Calendar c = Calendar.getInstance();
        String currentDateTime = new StringBuilder()
                .append(c.get(Calendar.YEAR))
                .append("__")
                .append(c.get(Calendar.MONTH) + 1)
                .append("_")
                .append(c.get(Calendar.DAY_OF_MONTH))
                .append("__")
                .append(c.get(Calendar.HOUR_OF_DAY))
                .append("_")
                .append(c.get(Calendar.MINUTE))
                .append("_")
                .append(c.get(Calendar.SECOND)).toString();
        if (DEBUG_INFO) LogInfo("currentDateTime:  " + currentDateTime);

        String fileName = "vucinema_logcat_" + currentDateTime + ".txt";
        try {
            File outputFile = new File(dirPath, fileName);
            String cmd = "logcat -v time -f " + outputFile.getAbsolutePath();
            if (DEBUG_INFO) LogInfo("cmd:" + cmd);
            // exec starts logcat as a separate process that writes time-stamped lines into the
            // file through -f. The returned Process is not kept or waited for, so logging goes on
            // independently of this method.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Logging hook; does nothing in this build.
     *
     * @param Str the Str
     */
    private static void LogInfo(String Str) {
    }

    /**
     * depth selects a frame from the current thread's stack trace. A depth beyond the trace length
     * throws ArrayIndexOutOfBoundsException.
     */
    private static String getMethodName(final int depth) {
        return Thread.currentThread().getStackTrace()[depth].getMethodName();
    }

    private static int getLineNumber(final int depth) {
        return Thread.currentThread().getStackTrace()[depth].getLineNumber();
    }
}
