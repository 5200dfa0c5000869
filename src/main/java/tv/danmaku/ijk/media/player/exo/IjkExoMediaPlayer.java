/*
 * Adapts ExoPlayer to the IMediaPlayer interface. setDataSource builds a MediaSource, prepareAsync
 * hands it to the player, and the Player.Listener callbacks at the end are turned into the
 * IMediaPlayer listener calls. Two flags are shared between the control methods and the callbacks.
 * mIsPreparing marks the span from prepareAsync to the first READY state, so READY is reported
 * once as onPrepared. mIsBuffering remembers the last buffering state reported, so buffering start
 * and end info events come in pairs. reset clears the source and both flags so the object can be
 * reused, while release ends it.
 */
package tv.danmaku.ijk.media.player.exo;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * An IMediaPlayer on ExoPlayer. Its calls and listeners run on the thread that created it. A data
 * source holding YouTubeStreamInfo.TOKEN_SEND names a video and an audio stream, which are played
 * together as one merged source.
 */
public class IjkExoMediaPlayer implements IMediaPlayer, Player.Listener {
    private static final String TAG = "IjkExoMediaPlayer";

    /** One video track; resolution is its height in pixels (720 for 1280x720). */
    public static class ExoVideoTrackInfo {
        public final int resolution;
        /**
         * Kept so that setVideoSelectedTrack can build an override for exactly this track of this
         * group.
         */
        private final TrackGroup group;
        private final int index;

        ExoVideoTrackInfo(TrackGroup group, int index) {
            this.group = group;
            this.index = index;
            this.resolution = group.getFormat(index).height;
        }
    }

    /**
     * The application context is kept rather than the caller's, so the player does not hold on to
     * a shorter-lived context such as an Activity.
     */
    private final Context mAppContext;
    private final ExoPlayer mPlayer;
    private MediaSource mMediaSource;
    /**
     * Set by prepareAsync and cleared by the first READY state, by an error or by reset. While it
     * is true, buffering changes are not reported as info.
     */
    private boolean mIsPreparing;
    /**
     * The buffering state last sent to the info listener, and not the player's live state.
     */
    private boolean mIsBuffering;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    public IjkExoMediaPlayer(Context context) {
        mAppContext = context.getApplicationContext();
        mPlayer = new ExoPlayer.Builder(mAppContext).build();
        // The player reports its own events to this object. release removes it again before the
        // player is released.
        mPlayer.addListener(this);
    }

    @Override
    public void setDataSource(String path) {
        setDataSource(mAppContext, Uri.parse(path));
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        // One factory serves both the video source and the audio source, so both read through the
        // same data source setup.
        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(context));
        String source = uri.toString();
        // The token is searched for in the whole URI string. Any other URI becomes a single
        // progressive source.
        if (source.contains(YouTubeStreamInfo.TOKEN_SEND)) {
            YouTubeStreamInfo stream = new YouTubeStreamInfo(source);
            Log.i(TAG, "setDataSource: video and audio, extension " + stream.extension);
            mMediaSource = factory.createMediaSource(MediaItem.fromUri(stream.getVideoUri()));
            // When the audio part is empty, only the video source is used.
            if (!TextUtils.isEmpty(stream.audio)) {
                // The merged source exposes the video and audio tracks as one source with one
                // timeline, so they play in step.
                mMediaSource = new MergingMediaSource(mMediaSource,
                        factory.createMediaSource(MediaItem.fromUri(stream.getAudioUri())));
            }
        } else {
            mMediaSource = factory.createMediaSource(MediaItem.fromUri(uri));
        }
    }

    @Override
    public void prepareAsync() {
        // The flag is set before prepare, so the READY callback this prepare causes is recognised
        // as the end of preparation.
        mIsPreparing = true;
        mPlayer.setMediaSource(mMediaSource);
        mPlayer.prepare();
    }

    /** A stopped player is prepared again before it plays. */
    @Override
    public void start() {
        // This re-prepare leaves mIsPreparing false, so restarting a stopped player sends no
        // second onPrepared.
        if (mPlayer.getPlaybackState() == Player.STATE_IDLE && mMediaSource != null) {
            mPlayer.prepare();
        }
        mPlayer.play();
    }

    @Override
    public void stop() {
        mPlayer.stop();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public void reset() {
        mPlayer.stop();
        // Clearing the media items as well means nothing plays until setDataSource and
        // prepareAsync run again.
        mPlayer.clearMediaItems();
        mMediaSource = null;
        mIsPreparing = false;
        mIsBuffering = false;
    }

    @Override
    public void release() {
        // The listener is removed first, so no callbacks reach the IMediaPlayer listeners once
        // release has started.
        mPlayer.removeListener(this);
        mPlayer.release();
    }

    @Override
    public void seekTo(long msec) {
        mPlayer.seekTo(msec);
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        long duration = mPlayer.getDuration();
        // ExoPlayer gives TIME_UNSET while the duration is unknown, for example before
        // preparation. That value is reported as 0 here.
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    @Override
    public int getVideoWidth() {
        return mPlayer.getVideoSize().width;
    }

    @Override
    public int getVideoHeight() {
        return mPlayer.getVideoSize().height;
    }

    /** ExoPlayer has one volume: the mean of both sides. */
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // For example, left 1.0 and right 0.0 give a volume of 0.5.
        mPlayer.setVolume((leftVolume + rightVolume) / 2);
    }

    @Override
    public void setLooping(boolean looping) {
        mPlayer.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        // The legacy stream type is mapped to an ExoPlayer usage and content type. The false
        // argument turns off audio focus handling by the player.
        mPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(Util.getAudioUsageForStreamType(streamtype))
                .setContentType(Util.getAudioContentTypeForStreamType(streamtype))
                .build(), false);
    }

    @Override
    public void setSurface(Surface surface) {
        mPlayer.setVideoSurface(surface);
    }

    /** Tracks of this player are read through getVideoTrackInfo. */
    @Override
    public ITrackInfo[] getTrackInfo() {
        // Callers get null here, not an empty array.
        return null;
    }

    /** The playable video tracks of the current source. */
    public List<ExoVideoTrackInfo> getVideoTrackInfo() {
        List<ExoVideoTrackInfo> list = new ArrayList<>();
        // Read from the current tracks, so the list is empty until the player knows its tracks.
        for (Tracks.Group group : mPlayer.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++) {
                // The true argument also counts tracks that exceed the device's reported
                // capabilities as supported.
                if (group.isTrackSupported(i, true)) list.add(new ExoVideoTrackInfo(group.getMediaTrackGroup(), i));
            }
        }
        return list;
    }

    /** The video track being played, or null. */
    public ExoVideoTrackInfo getCurrentVideoTrackInfo() {
        for (Tracks.Group group : mPlayer.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++) {
                // Returns the first selected video track as a new object on each call.
                if (group.isTrackSelected(i)) return new ExoVideoTrackInfo(group.getMediaTrackGroup(), i);
            }
        }
        return null;
    }

    public void setVideoSelectedTrack(ExoVideoTrackInfo info) {
        // buildUpon keeps every other selection parameter. The override replaces any earlier
        // override for the video track type.
        mPlayer.setTrackSelectionParameters(mPlayer.getTrackSelectionParameters().buildUpon()
                .setOverrideForType(new TrackSelectionOverride(info.group, info.index)).build());
    }

    /** Back to the track selector's own choice. */
    public void clearVideoSelectedTrack() {
        // Only video overrides are cleared. Overrides for other track types stay.
        mPlayer.setTrackSelectionParameters(mPlayer.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO).build());
    }

    @Override public void setOnPreparedListener(OnPreparedListener l) { mOnPreparedListener = l; }
    @Override public void setOnCompletionListener(OnCompletionListener l) { mOnCompletionListener = l; }
    @Override public void setOnErrorListener(OnErrorListener l) { mOnErrorListener = l; }
    @Override public void setOnInfoListener(OnInfoListener l) { mOnInfoListener = l; }
    @Override public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { mOnVideoSizeChangedListener = l; }

    /** Player.Listener: ready after prepareAsync is "prepared"; later buffering is reported as info. */
    @Override
    public void onPlaybackStateChanged(int state) {
        // READY counts as "prepared" only while the flag is set. READY states after seeks or
        // rebuffering do not call onPrepared again.
        if (state == Player.STATE_READY && mIsPreparing) {
            mIsPreparing = false;
            if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(this);
        } else if (state == Player.STATE_ENDED) {
            // With looping on (REPEAT_MODE_ONE), ExoPlayer does not reach ENDED, so no completion
            // is sent.
            if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(this);
        }
        // Trace: while preparing, BUFFERING is skipped because the flag is still set. At READY the
        // flag was cleared above, and mIsBuffering false matches a non-buffering state, so nothing
        // is sent. A later BUFFERING differs from the remembered false and sends START. The next
        // non-buffering state, READY or ENDED, sends END.
        if (!mIsPreparing && mIsBuffering != (state == Player.STATE_BUFFERING)) {
            mIsBuffering = !mIsBuffering;
            notifyInfo(mIsBuffering ? MediaPlayer.MEDIA_INFO_BUFFERING_START : MediaPlayer.MEDIA_INFO_BUFFERING_END);
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        // Sent each time ExoPlayer renders a first frame, which can happen more than once per
        // source.
        notifyInfo(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.e(TAG, "onPlayerError", error);
        // Clearing the flag keeps a READY after a later re-prepare from being taken as the end of
        // the failed preparation.
        mIsPreparing = false;
        // The extra value is ExoPlayer's own error code.
        if (mOnErrorListener != null) mOnErrorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, error.errorCode);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        // A width of 0 means the size is not yet known, so it is not reported.
        if (mOnVideoSizeChangedListener != null && videoSize.width > 0) {
            // The pixel aspect ratio is sent as a fraction over 1000, so 1.333 becomes 1333/1000.
            mOnVideoSizeChangedListener.onVideoSizeChanged(this, videoSize.width, videoSize.height,
                    Math.round(videoSize.pixelWidthHeightRatio * 1000), 1000);
        }
    }

    private void notifyInfo(int what) {
        // The extra argument is always 0.
        if (mOnInfoListener != null) mOnInfoListener.onInfo(this, what, 0);
    }
}
