// Stand-in for ijkplayer's misc.IjkTrackInfo, which no registry serves: one track of
// IjkMediaPlayer's list, with its type and format.
package tv.danmaku.ijk.media.player.misc;

import android.media.MediaFormat;

public class IjkTrackInfo implements ITrackInfo {
    private final int mTrackType;
    private final IjkMediaFormat mFormat;

    public IjkTrackInfo(MediaFormat format) {
        String mime = format.getString(MediaFormat.KEY_MIME, "");
        mTrackType = mime.startsWith("video/") ? 1 : mime.startsWith("audio/") ? 2 : 0;
        mFormat = new IjkMediaFormat(format);
    }

    @Override
    public int getTrackType() {
        return mTrackType;
    }

    public IjkMediaFormat getFormat() {
        return mFormat;
    }
}
