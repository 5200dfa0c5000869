// Stand-in for ijkplayer's AndroidMediaPlayer, which no registry serves: an IMediaPlayer that
// hands every call on to android.media.MediaPlayer and passes its events to the listeners.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public class AndroidMediaPlayer implements IMediaPlayer {
    protected final MediaPlayer mInternalMediaPlayer = new MediaPlayer();

    @Override
    public void setDataSource(String path) throws IOException {
        mInternalMediaPlayer.setDataSource(path);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        mInternalMediaPlayer.setDataSource(context, uri);
    }

    @Override public void prepareAsync() { mInternalMediaPlayer.prepareAsync(); }
    @Override public void start() { mInternalMediaPlayer.start(); }
    @Override public void stop() { mInternalMediaPlayer.stop(); }
    @Override public void pause() { mInternalMediaPlayer.pause(); }
    @Override public void reset() { mInternalMediaPlayer.reset(); }
    @Override public void release() { mInternalMediaPlayer.release(); }
    @Override public void seekTo(long msec) { mInternalMediaPlayer.seekTo((int) msec); }
    @Override public long getCurrentPosition() { return mInternalMediaPlayer.getCurrentPosition(); }
    @Override public long getDuration() { return mInternalMediaPlayer.getDuration(); }
    @Override public int getVideoWidth() { return mInternalMediaPlayer.getVideoWidth(); }
    @Override public int getVideoHeight() { return mInternalMediaPlayer.getVideoHeight(); }
    @Override public void setVolume(float left, float right) { mInternalMediaPlayer.setVolume(left, right); }
    @Override public void setLooping(boolean looping) { mInternalMediaPlayer.setLooping(looping); }
    @Override public void setAudioStreamType(int streamtype) { mInternalMediaPlayer.setAudioStreamType(streamtype); }
    @Override public void setSurface(Surface surface) { mInternalMediaPlayer.setSurface(surface); }

    /** Track lists are the ijk player's (MPMP asks only IjkMediaPlayer). */
    @Override
    public ITrackInfo[] getTrackInfo() {
        // This stub always gives null here, while ijkplayer's AndroidMediaPlayer builds its track
        // list from MediaPlayer.getTrackInfo().
        return null;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener l) {
        mInternalMediaPlayer.setOnPreparedListener(l == null ? null : mp -> l.onPrepared(this));
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener l) {
        mInternalMediaPlayer.setOnCompletionListener(l == null ? null : mp -> l.onCompletion(this));
    }

    @Override
    public void setOnErrorListener(OnErrorListener l) {
        mInternalMediaPlayer.setOnErrorListener(l == null ? null : (mp, what, extra) -> l.onError(this, what, extra));
    }

    @Override
    public void setOnInfoListener(OnInfoListener l) {
        mInternalMediaPlayer.setOnInfoListener(l == null ? null : (mp, what, extra) -> l.onInfo(this, what, extra));
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        mInternalMediaPlayer.setOnVideoSizeChangedListener(
                l == null ? null : (mp, width, height) -> l.onVideoSizeChanged(this, width, height, 1, 1));
    }
}
