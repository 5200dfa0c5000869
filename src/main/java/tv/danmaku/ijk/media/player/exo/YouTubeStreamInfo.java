/*
 * Holds a stream's video URL, audio URL and container extension. These are either passed in
 * separately or unpacked from one string in which TOKEN_SEND joins "audio=" and "extension=" parts
 * to the video URL. The single-string constructor depends on SplitStringToVideoAudioExtension
 * returning at least three entries. The URI getters parse the stored strings on demand, and debug
 * output goes to Log.d tagged with the calling method's name and line.
 */
package tv.danmaku.ijk.media.player.exo;

import android.net.Uri;
import android.util.Log;

import java.util.Vector;

class YouTubeStreamInfo {
    private static final String TAG = "YouTubeStreamInfo";
    private static final String AMT_TAG = " AMT_TAG ";
    private static final boolean DEBUG_INFO = true;

    /**
     * String.split treats this value as a regex, but it contains only letters and underscores, so
     * it matches literally.
     */
    static final String TOKEN_SEND = "_AMT_YOUTUBE_SEND_TOKEN_";
    public String video;
    public String audio;
    public String extension;

    public YouTubeStreamInfo(String video, String audio, String extension) {
        this.video = video;
        this.audio = audio;
        this.extension = extension;
    }

    /**
     * Any entries after the third are ignored.
     */
    public YouTubeStreamInfo(String video) {
        Vector<String> youtube_stream = SplitStringToVideoAudioExtension(video);
        this.video = youtube_stream.get(0);
        this.audio = youtube_stream.get(1);
        this.extension = youtube_stream.get(2);
    }

    public Uri getVideoUri() {
        if (DEBUG_INFO) LogInfo(getMethodName() + " #" + getLineNumber() + " getUri(video):" + getUri(video));
        return getUri(video);
    }

    public Uri getAudioUri() {
        if (DEBUG_INFO) LogInfo(getMethodName() + " #" + getLineNumber() + " getUri(audio):" + getUri(audio));
        return getUri(audio);
    }

    /**
     * A null string makes Uri.parse throw NullPointerException, and this method returns Uri.EMPTY
     * in that case.
     */
    public Uri getUri(String uri_string) {
        Uri uri = null;
        try {
            uri = Uri.parse(uri_string);
        } catch(NullPointerException e) {
            e.printStackTrace();
            uri = Uri.EMPTY;
        }
        return uri;
    }

    /**
     * Returns an empty string when txt is null or offset is out of range.
     */
    String subString(String txt, int offset) {
        String back = "";
        try {
            back = txt.substring(offset);
        } catch(Exception e) {
            e.printStackTrace();
            back = "";
        }
        return back;
    }

    /**
     * Splits a combined stream string into video, audio and extension parts.
     * @param stream the combined stream string
     * @return at least three entries; missing parts are empty strings
     */
    Vector<String> SplitStringToVideoAudioExtension(String stream) {
        Vector<String> stream_group = new Vector<String>();
        /* 1 find the tokens to split up
        xxx_AMT_YOUTUBE_SEND_TOKEN_audio=yyy_AMT_YOUTUBE_SEND_TOKEN_extension=zzz
        2, result should be xxx, yyy, zzz
         */
        String[] splits = stream.split(TOKEN_SEND);
        // "v_AMT_YOUTUBE_SEND_TOKEN_audio=a_AMT_YOUTUBE_SEND_TOKEN_extension=mp4" splits into "v",
        // "audio=a" and "extension=mp4". The first piece is kept whole and the rest are cut after
        // their first "=", giving "v", "a" and "mp4". A piece with no "=" gets indexOf -1, so the
        // offset becomes 0 and the piece is kept unchanged.
        for(int i = 0; i < splits.length; ++i) {
            String s = splits[i];
            if(DEBUG_INFO) LogInfo(getMethodName() + " #" + getLineNumber() + " splits:" + s);
            if(0 == i) {
                stream_group.add(subString(s, 0));
            } else {
                stream_group.add(subString(s, s.indexOf("=") + 1));
            }
        }
        final int SUPPOSED_MIN_COUNT = 3;
        // Pads the result to three entries, so "v" alone becomes "v", "", "". With more than three
        // entries the count is negative and nothing is added.
        int add_count = SUPPOSED_MIN_COUNT - stream_group.size();
        for(int i = 0; i < add_count; ++i) {
            stream_group.add("");
        }
        return stream_group;
    }

    /**
     * Logging.
     *
     * @param Str the Str
     */
    private static void LogInfo(String Str) {
        Log.d(TAG, AMT_TAG + " INFO " + Str + " ");
    }

    private static String getMethodName(final int depth) {
        return Thread.currentThread().getStackTrace()[depth].getMethodName();
    }

    private static int getLineNumber(final int depth) {
        return Thread.currentThread().getStackTrace()[depth].getLineNumber();
    }

    /**
     * Index 3 is taken as the frame of the method that called this helper, for example
     * getVideoUri. Which index that is depends on how many runtime frames sit at the top of the
     * trace.
     */
    private static String getMethodName() {
        return Thread.currentThread().getStackTrace()[3].getMethodName();
    }

    private static int getLineNumber() {
        return Thread.currentThread().getStackTrace()[3].getLineNumber();
    }
}
