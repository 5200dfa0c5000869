// Stand-in for ijkplayer's IjkMediaPlayer (the FFmpeg player), which no registry serves: it plays
// through android.media.MediaPlayer (see AndroidMediaPlayer) and reads the track list of its
// source with android.media.MediaExtractor. There are no FFmpeg libraries to load or profile and
// no FFmpeg options to take.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaExtractor;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IjkMediaPlayer extends AndroidMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";
    public static final int OPT_CATEGORY_PLAYER = 4;

    private IjkTrackInfo[] mTracks;
    /** Selected track index by track type (1 video, 2 audio); -1 when none. */
    private final int[] mSelected = {-1, -1, -1};

    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    public void setOption(int category, String name, long value) {
        Log.i(TAG, "setOption " + category + " " + name + "=" + value);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        readTracks(extractor);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        super.setDataSource(context, uri);
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(context, uri, null);
        readTracks(extractor);
    }

    /** The first track of each type is selected, as a player starts. */
    private void readTracks(MediaExtractor extractor) {
        mTracks = new IjkTrackInfo[extractor.getTrackCount()];
        java.util.Arrays.fill(mSelected, -1);
        for (int i = 0; i < mTracks.length; i++) {
            mTracks[i] = new IjkTrackInfo(extractor.getTrackFormat(i));
            if (mSelected[mTracks[i].getTrackType()] < 0) mSelected[mTracks[i].getTrackType()] = i;
        }
        extractor.release();
    }

    @Override
    public void reset() {
        super.reset();
        mTracks = null;
    }

    @Override
    public ITrackInfo[] getTrackInfo() {
        return mTracks;
    }

    public int getSelectedTrack(int trackType) {
        return mTracks == null || trackType < 0 || trackType >= mSelected.length ? -1 : mSelected[trackType];
    }

    public void selectTrack(int track) {
        if (mTracks == null || track < 0 || track >= mTracks.length) return;
        mInternalMediaPlayer.selectTrack(track);
        mSelected[mTracks[track].getTrackType()] = track;
    }

    public void deselectTrack(int track) {
        if (mTracks == null || track < 0 || track >= mTracks.length) return;
        int type = mTracks[track].getTrackType();
        if (mSelected[type] != track) return;
        mInternalMediaPlayer.deselectTrack(track);
        mSelected[type] = -1;
    }
}
