// Stand-in for ijkplayer's misc.IjkMediaFormat, which no registry serves: the key MPMP reads,
// over the android.media.MediaFormat that MediaExtractor gives for the track.
package tv.danmaku.ijk.media.player.misc;

import android.media.MediaFormat;

public class IjkMediaFormat {
    public static final String KEY_IJK_BIT_RATE_UI = "ijk-bit-rate-ui";
    private final MediaFormat mFormat;

    public IjkMediaFormat(MediaFormat format) {
        mFormat = format;
    }

    /** "ijk-bit-rate-ui": the bit rate as text, such as "128 kb/s", or "N/A" when unknown. */
    public String getString(String key) {
        if (KEY_IJK_BIT_RATE_UI.equals(key)) {
            int bitRate = mFormat.getInteger(MediaFormat.KEY_BIT_RATE, 0);
            if (bitRate <= 0) return "N/A";
            return bitRate < 1000 ? bitRate + " bit/s" : bitRate / 1000 + " kb/s";
        }
        return mFormat.getValueTypeForKey(key) == MediaFormat.TYPE_STRING ? mFormat.getString(key) : null;
    }
}
