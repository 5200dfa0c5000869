// Stand-in for ijkplayer's misc.ITrackInfo, which no registry serves: the member MPMP calls.
package tv.danmaku.ijk.media.player.misc;

public interface ITrackInfo {
    /** 1 video, 2 audio, as android.media.MediaPlayer.TrackInfo numbers them; 0 otherwise. */
    int getTrackType();
}
