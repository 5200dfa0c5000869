/*
 * Wraps one of three media player backends behind a single control API and streams the decoded
 * video into an OpenGL texture that native code draws. A player type must be chosen and the native
 * side told the instance's numeric id before Initialize builds the GL texture, SurfaceTexture and
 * Surface the player renders into. Load then resets the player, sets the data source and starts an
 * asynchronous prepare. The player's callbacks then advance a static State value and report each
 * step to native code as an Events value keyed by that id. Decoded frames only raise a flag from
 * the frame callback; Draw, on the GL thread, latches the frame and passes its transform matrix to
 * native drawing. Track and resolution queries work only for the IjkMediaPlayer or
 * IjkExoMediaPlayer backends and otherwise fall back to empty, zero or -1 results.
 */
package org.torravik.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.exo.IjkExoMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkMediaFormat;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/**
 * Registers itself as every listener the player and SurfaceTexture need, so one object receives
 * prepare, completion, error, info, size and frame events for the player it drives.
 */
public class MPMP implements SurfaceTexture.OnFrameAvailableListener,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnVideoSizeChangedListener,
        TextureView.SurfaceTextureListener {

    /**
     * Settings
     */
    private static final boolean DEBUG_INFO = true;
    private static String TAG = "MPMP";
    private static final String AMT_TAG = " AMT_TAG ";
    /**
     * Media Player Type
     */
    public static final int PV_PLAYER__AndroidMediaPlayer = 0;
    public static final int PV_PLAYER__IjkMediaPlayer = 1;
    public static final int PV_PLAYER__IjkExoMediaPlayer = 2;
    private static final int PV_PLAYER__NULL = -1;
    private static int m_iCurrentMediaPlayerType = PV_PLAYER__NULL;
    /**
     * The player, its type and m_iCurrentState are static. Every MPMP instance
     * therefore drives the same single player, and creating or switching a player through one
     * instance destroys the one another instance was using.
     */
    private static IMediaPlayer m_MediaPlayer = null;
    private static boolean DEBUG = true;
    /**
     * Cached track list from the last getVideoResolutionList call, reused by setVideoSelectedTrack
     * so a resolution is matched against the same list the caller was shown.
     */
    private List<IjkExoMediaPlayer.ExoVideoTrackInfo> exoVideoTrackInfo;

    /**
     * Returns the resolution of the exo player's current video track, or 0 when no track is
     * current or the backend is not exo.
     */
    public int getCurrentVideoResolution() {
        int resolution = 0;
        if (m_MediaPlayer instanceof IjkExoMediaPlayer) {
            IjkExoMediaPlayer.ExoVideoTrackInfo VideoTrackInfo = ((IjkExoMediaPlayer) m_MediaPlayer).getCurrentVideoTrackInfo();
            if (VideoTrackInfo == null) {
                resolution = 0;
            } else {
                resolution = VideoTrackInfo.resolution;
            }

        } else {
            Log.i(TAG, "getCurrentVideoResolution m_MediaPlayer is NOT instanceof IjkExoMediaPlayer");
        }
        return resolution;
    }

    /**
     * Rebuilds the cached track list and copies each entry's resolution in track order, so index i
     * of the result describes exoVideoTrackInfo.get(i). Any other backend yields a zero-length
     * array.
     */
    public int[] getVideoResolutionList() {
        int[] AvailableresolutionList = new int[0];
        if (m_MediaPlayer instanceof IjkExoMediaPlayer) {
            exoVideoTrackInfo = ((IjkExoMediaPlayer) m_MediaPlayer).getVideoTrackInfo();

            AvailableresolutionList = new int[exoVideoTrackInfo.size()];
            for (int i = 0; i < AvailableresolutionList.length; i++) {
                AvailableresolutionList[i] = exoVideoTrackInfo.get(i).resolution;
                Log.i(TAG, "getVideoResolutionList resolutions[" + i + "] = " + AvailableresolutionList[i]);
            }
        } else {
            Log.i(TAG, "getVideoResolutionList m_MediaPlayer is NOT instanceof IjkExoMediaPlayer");
        }
        return AvailableresolutionList;
    }

    /**
     * Clearing the selected track hands video track choice back to the exo player.
     */
    public void setVideoSelectedAuto() {
        if (m_MediaPlayer instanceof IjkExoMediaPlayer) {
            ((IjkExoMediaPlayer) m_MediaPlayer).clearVideoSelectedTrack();
        } else {
            Log.i(TAG, "setVideoSelectedAuto m_MediaPlayer is NOT instanceof IjkExoMediaPlayer");
        }
    }


    /**
     * Matches against the list from the last getVideoResolutionList call, or the player's list if
     * there was none, and picks the first track with that resolution. An unknown resolution
     * changes nothing.
     */
    public void setVideoSelectedTrack(int resolution) {
        if (m_MediaPlayer instanceof IjkExoMediaPlayer) {
            if (exoVideoTrackInfo == null) exoVideoTrackInfo = ((IjkExoMediaPlayer) m_MediaPlayer).getVideoTrackInfo();
            for (IjkExoMediaPlayer.ExoVideoTrackInfo VideoTrackInfo : exoVideoTrackInfo) {
                if (VideoTrackInfo.resolution == resolution) {
                    ((IjkExoMediaPlayer) m_MediaPlayer).setVideoSelectedTrack(VideoTrackInfo);
                    break;
                }
            }
        } else {
            Log.i(TAG, "setVideoSelectedTrack m_MediaPlayer is NOT instanceof IjkExoMediaPlayer");
        }
    }

    /**
     * Replaces the shared player: any existing one is torn down first, and a new one is built only
     * once a type has been chosen. The new id is registered with native code before Initialize,
     * because Initialize's native GL calls look the player up by that id. Reset puts the fresh
     * player in IDLE before its surface and listeners are attached.
     */
    private void newMediaPlayer() {
        if (m_MediaPlayer != null) {
            Destroy();
        }

        // With the type still unset, as for the first Activity constructor call, the old player is
        // destroyed and nothing replaces it.
        if (m_iCurrentMediaPlayerType != PV_PLAYER__NULL) {
            m_iUnityTextureID = MPMP.GenerateId();
            m_MediaPlayer = createPlayer(m_iCurrentMediaPlayerType);
            NativeNewMediaPlayer(m_iUnityTextureID, this);
            Reset();
            Initialize();
        }
    }
    /**
     * Playback events whose integer values are sent to native code through NativeManagedCallback
     * as its type argument.
     */
    public enum Events {
        LOAD(0),
        LOADED(1),
        PLAY(2),
        PAUSE(3),
        DESTROY(4),
        ERROR(5),
        PLAYBACKCOMPLETED(6),
        AVF_PIXELBUFFER_ERROR(7),
        TEXTURE_CHANGED(8);

        private int iValue;

        private Events(int id) {
            iValue = id;
        }

        public int getValue() {
            return iValue;
        }
    }
    /**
     * Player lifecycle states. Only the enum constants are compared in this class; the integer
     * values are exposed through getValue.
     */
    public enum State {
        IDLE(0),
        INITIALIZED(1),
        STARTED(2),
        PREPARED(3),
        PLAYBACKCOMPLETED(4),
        PREPARING(5),
        PAUSED(6),
        STOPPED(7),
        ERROR(8),
        END(9);
        private int iValue;
        State(int id) {
            iValue = id;
        }
        public int getValue() {
            return iValue;
        }
    }
    private static int _s_id = 0;
    /**
     * Pre-increments a shared counter starting at 0, so the first id is 1 and an id never equals
     * the -1 that marks an instance with no native player.
     */
    public static int GenerateId() {
        return ++_s_id;
    }

    // Native functions
    public native void NativeNewMediaPlayer(int _id, MPMP thiz);
    public native int NativeGetSurfaceTexture(int _id);
    public native void NativeInitGLComponents(int _id);
    public native void NativeDraw(int _id, float[] mMat);
    public native void NativeManagedCallback(int _id, int _type);
    public native void NativeDestroyMediaPlayer(int _id);
    public native void NativeSetVideoSize(int _id, int _width, int _height);
    /**
     * 4x4 transform filled by SurfaceTexture.getTransformMatrix. It is kept between frames so a
     * draw without a new frame reuses the last matrix.
     */
    private float[] mMat = new float[16];
    /**
     * The static block below loads the ijk libraries and the MPMP native library once, when the
     * class first loads. Native methods cannot run before this, and the shared state starts as
     * IDLE.
     */
    static State m_iCurrentState;
    static { IjkMediaPlayer.loadLibrariesOnce(null); System.loadLibrary("MPMP"); m_iCurrentState = State.IDLE; }
    /**
     * Id under which native code knows this instance's player; -1 when none is registered.
     */
    private int m_iUnityTextureID = -1;
    private int m_iSurfaceTextureID = -1;
    private int m_iVideoWidth = 0;
    private int m_iVideoHeight = 0;
    private boolean m_bInit = false;
    /**
     * Set by onFrameAvailable and cleared by Draw, both under the instance lock, because the two
     * run on different threads.
     */
    private boolean m_bUpdate = false;
    private boolean m_bAutoPlay = true;
    /**
     * Set by Play on a stopped player so that onPrepared starts it again from 0. Reset clears it.
     */
    private boolean m_bPlayWhenPrepared = false;
    private boolean m_bLoop = false;
    private double m_dCurrentDuration = 0.0;
    private double m_dCurrentPosition = 0.0;
    private float m_fCurrentVolume = 1;
    private float m_fCurrentBalance = 0;
    private String m_strFilePath = "TEST";
    private Activity m_UnityActivity = null;
    private Surface m_Surface = null;
    private SurfaceTexture m_SurfaceTexture = null;
    private String m_strOBBPath;

    /**
     * Builds nothing; a player appears only through setMediaPlayer or a later constructor call
     * once a type is set.
     */
    public MPMP() {
        if (DEBUG) Log.i(TAG, "NEW.mpMediaPlayer");
    }
    /**
     * The activity must be stored before newMediaPlayer, because the exo backend and URI data
     * sources are built with it.
     */
    public MPMP(Activity activity) {
        if (DEBUG) Log.i(TAG, "constructor");
        m_UnityActivity = activity;
        newMediaPlayer();
    }

    /**
     * The state is static, so every instance reports the shared player's state.
     */
    public State getState() {
        return m_iCurrentState;
    }
    public boolean IsInitialized() {
        return m_bInit;
    }
    /**
     * Runs once per player while m_bInit is false. The native GL components must exist before
     * NativeGetSurfaceTexture can return the texture name that the SurfaceTexture wraps. Decoded
     * frames land in that texture and signal onFrameAvailable.
     */
    public void Initialize() {
        if (!m_bInit) {
            if (DEBUG) { Log.i(TAG, String.format("Initialize: %d", m_iUnityTextureID)); }
            NativeInitGLComponents(m_iUnityTextureID);
            m_iSurfaceTextureID = NativeGetSurfaceTexture(m_iUnityTextureID);
            if (DEBUG) { Log.i(TAG, String.format("m_iSurfaceTextureID: %d", m_iSurfaceTextureID)); }
            m_SurfaceTexture = new SurfaceTexture(m_iSurfaceTextureID);
            m_SurfaceTexture.setOnFrameAvailableListener(this);
            // Routes the player's audio through the music stream.
            m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            m_Surface = new Surface(m_SurfaceTexture);
            if (DEBUG) {
                StringBuilder sbDEBUG = new StringBuilder();
                sbDEBUG.append("Initialize: ");
                sbDEBUG.append("m_Surface=" + m_iUnityTextureID);
                sbDEBUG.append(", m_SurfaceTexture=" + m_SurfaceTexture);
                sbDEBUG.append(", m_iSurfaceTextureID=" + m_iSurfaceTextureID);
                Log.i(TAG, sbDEBUG.toString());
            }
            m_MediaPlayer.setOnPreparedListener(this);
            m_MediaPlayer.setOnCompletionListener(this);
            m_MediaPlayer.setOnErrorListener(this);
            m_MediaPlayer.setOnInfoListener(this);
            m_MediaPlayer.setOnVideoSizeChangedListener(this);
            // Frames decoded by the player are written into the Surface that wraps the native
            // texture.
            m_MediaPlayer.setSurface(m_Surface);
            m_bInit = true;
        }
    }
    public int GetId() {
        return m_iUnityTextureID;
    }

    public String GetFilePath() {
        return m_strFilePath;
    }

    public void SetOBBPath (String strOBBPath) {
        if (DEBUG) Log.i(TAG, "SetOBBPath: "+strOBBPath);
        m_strOBBPath = strOBBPath;
    }

    /**
     * Pushes the player's live video size to native code rather than the sizes cached by
     * onVideoSizeChanged.
     */
    public void UpdateTextureSize() {
        if (!isNotReady()) {
            NativeSetVideoSize(m_iUnityTextureID,
                    m_MediaPlayer.getVideoWidth(),
                    m_MediaPlayer.getVideoHeight() );
        }
    }


    public void SetUnityActivity(Activity activity) {
        if (DEBUG) Log.i(TAG, "SetUnityActivity");
        m_UnityActivity = activity;
    }
    /**
     * Accepts file URIs, which must name an existing file, and URIs with any other scheme, which
     * the player resolves through the activity. A string without a scheme fails immediately. Every
     * failure path sets ERROR and sends an ERROR event before returning. Success sends LOAD and
     * starts an asynchronous prepare whose result arrives in onPrepared or onError.
     */
    public void Load(String URL) {
        if (DEBUG) Log.i(TAG, "Load: "+URL);
        m_strFilePath = URL;
        Uri    uri = Uri.parse(URL);
        String scheme = uri.getScheme();
        if (DEBUG) Log.i(TAG, "scheme: "+(scheme));
        if (DEBUG) Log.i(TAG, "isOBB:"+URL.contains("/storage/emulated/0/Android/obb"));
        // Returns the player to IDLE, the state from which a new data source can be set, and
        // clears pending play, duration and position.
        Reset();

        try {
            if("file".equals(scheme)) {
                URL = uri.getPath();
                // Strips any "file:" prefix still left in the path taken from the URI, so File and
                // setDataSource get a plain filesystem path.
                URL = URL.replace("file:","");
                File sourceFile = new File(URL);
                // A missing file is an error, as a refused source is below.
                if (sourceFile.exists()) {
                    m_MediaPlayer.setDataSource(URL);
                } else {
                    Log.e(TAG, "Error: file don't exists! : " + URL);
                    m_iCurrentState = State.ERROR;
                    NativeManagedCallback(m_iUnityTextureID, MPMP.Events.ERROR.getValue());
                    return;
                }
            } else if (scheme == null) {
                if (DEBUG) Log.i(TAG, "setDataSource with NO scheme: "+URL);
                m_iCurrentState = State.ERROR;
                NativeManagedCallback(m_iUnityTextureID, MPMP.Events.ERROR.getValue());
                return;
            } else {
                // Non-file schemes use the context overload, which lets the player open content
                // and network URIs itself.
                if (DEBUG) Log.i(TAG, "setDataSource with scheme!=null:"+scheme);
                m_MediaPlayer.setDataSource(m_UnityActivity, uri);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error m_MediaPlayer.setDataSource() : "+URL);
            e.printStackTrace();
            m_iCurrentState = State.ERROR;
            NativeManagedCallback(m_iUnityTextureID, MPMP.Events.ERROR.getValue());
            return;
        }

        NativeManagedCallback(m_iUnityTextureID, MPMP.Events.LOAD.getValue());

        // The surface is attached again after the reset, before prepare begins.
        m_MediaPlayer.setOnPreparedListener(this);
        m_MediaPlayer.setOnCompletionListener(this);
        m_MediaPlayer.setOnErrorListener(this);
        m_MediaPlayer.setSurface(m_Surface);
        PrepareAsync();
    }
    /**
     * Sets PREPARING before the call, so onPrepared can never be overwritten by a later PREPARING
     * assignment.
     */
    public void PrepareAsync() {
        if (DEBUG) Log.i(TAG, "PrepareAsync");
        m_iCurrentState = State.PREPARING;
        m_MediaPlayer.prepareAsync();
    }
    public void Play() {
        if(DEBUG) Log.i(TAG, "Play");
        if (!isNotReady())
        {
            try {
                // Both a stopped and a finished player restart from 0. A stopped player is prepared
                // again, and onPrepared starts it from 0. If start throws IllegalStateException, the
                // state stays unchanged and no PLAY event is sent.
                if (m_iCurrentState == State.STOPPED) {
                    m_bPlayWhenPrepared = true;
                    PrepareAsync();
                    return;

                } else if (m_iCurrentState == State.PLAYBACKCOMPLETED){
                    SeekTo(0, false);
                    m_MediaPlayer.start();

                } else {
                    m_MediaPlayer.start();
                }
                m_iCurrentState = State.STARTED;
                NativeManagedCallback(m_iUnityTextureID, MPMP.Events.PLAY.getValue());
            } catch(IllegalStateException e) {
                Log.e(TAG, "Play.ERROR."+e.getMessage());
            }
        }
    }

    /**
     * Pause is ignored while not ready. Unlike Play and Stop, it does not catch
     * IllegalStateException from the player.
     */
    public void Pause() {
        if(DEBUG) Log.i(TAG, "Pause");
        if (!isNotReady()) {
            m_MediaPlayer.pause();
            m_iCurrentState = State.PAUSED;
            NativeManagedCallback(m_iUnityTextureID, MPMP.Events.PAUSE.getValue());
        }
    }
    public void SetAutoPlay(boolean value) {
        if (DEBUG) Log.i(TAG, "SetAutoPlay: "+value);
        m_bAutoPlay = value;
    }
    /**
     * Dereferences the player without a null check, so it needs a live player.
     */
    public void Reset() {
        if (DEBUG) Log.i(TAG, "Reset");
        m_MediaPlayer.reset();
        m_iCurrentState = State.IDLE;
        m_bPlayWhenPrepared = false;
        m_dCurrentDuration = 0.0;
        m_dCurrentPosition = 0.0;
    }

    /**
     * Leaves the player in STOPPED. Because isNotReady accepts that state, Play can then
     * re-prepare it. A player that refuses to stop keeps its previous state.
     */
    public void Stop() {
        if(DEBUG) Log.i(TAG, "Stop");
        if (!isNotReady()) {
            try {
                m_MediaPlayer.stop();
                m_iCurrentState = State.STOPPED;
            } catch(IllegalStateException e) {
                Log.e(TAG, "Stop.ERROR."+e.getMessage());
            }
        }
    }

    /**
     * Scales the volume by balance, where negative balance favours the left channel. For example,
     * volume 0.8 and balance 0.5 give left 0.8*min(1, 0.5) = 0.4 and right 0.8*min(1, 1.5) = 0.8.
     * Balance -1 gives left 0.8 and right 0. The volume is stored even in ERROR, so it applies on
     * the next call outside that state.
     */
    public void SetVolume(float volume) {
        if (DEBUG) Log.i(TAG, "SetVolume");
        m_fCurrentVolume = volume;
        if (m_iCurrentState != State.ERROR)
            m_MediaPlayer.setVolume(
                    m_fCurrentVolume* Math.min(1, 1-m_fCurrentBalance),
                    m_fCurrentVolume*Math.min(1, 1+m_fCurrentBalance));
    }

    /**
     * Balance takes effect by reapplying the stored volume.
     */
    public void SetBalance(float balance) {
        if (DEBUG) Log.i(TAG, "SetBalance");
        m_fCurrentBalance = balance;
        SetVolume(m_fCurrentVolume);
    }

    /**
     * Width and height are the values cached by onVideoSizeChanged, reported as 0 until the player
     * is ready.
     */
    public int GetVideoWidth() {
        return isNotReady() ? 0 : m_iVideoWidth;
    }

    public int GetVideoHeight() {
        return isNotReady() ? 0 : m_iVideoHeight;
    }
    /**
     * Converts the player's millisecond position to seconds. When the duration is 0 or negative it
     * reports 0 without asking the player.
     */
    public double GetCurrentPosition() {
        if (!isNotReady()) {
            if (m_dCurrentDuration<=0.0)
                m_dCurrentPosition = 0;
            else
                m_dCurrentPosition = m_MediaPlayer.getCurrentPosition()/1000.0;
        }
        return isNotReady() ? 0 : m_dCurrentPosition;
    }
    /**
     * m_dCurrentDuration holds milliseconds from getDuration, so this returns seconds; 0 before
     * the first prepare.
     */
    public double GetDuration() {
        return m_dCurrentDuration/1000.0;
    }

    public float GetCurrentVolume() {
        return isNotReady() ? 0 : m_fCurrentVolume;
    }
    /**
     * Takes either a fraction of the duration or a time in seconds and seeks in whole
     * milliseconds.
     */
    public void SeekTo(float time, boolean percent) {
        if (DEBUG) Log.i(TAG, "SeekTo: "+time);
        if(!isNotReady()) {
            if(percent) {
                // The fraction is clamped to 0..1. With a 200000 ms duration, 0.25 seeks to
                // floor(200000*0.25) = 50000 ms.
                float time2 = Math.max(0, Math.min(1, time));
                m_MediaPlayer.seekTo((int)Math.floor((float)m_dCurrentDuration*time2));
            } else {
                // Seconds become milliseconds clamped to 0..duration. With a 200000 ms duration,
                // 12.5 seeks to 12500 and 500 seeks to 200000.
                float time2 = Math.max(0, Math.min((float)m_dCurrentDuration, time*1000));
                m_MediaPlayer.seekTo((int)Math.floor(time2));
            }

            // After a seek a finished player counts as paused, so Play resumes from the new
            // position and does not rewind to 0.
            if(m_iCurrentState == State.PLAYBACKCOMPLETED)
            {
                m_iCurrentState = State.PAUSED;
            }
        }
    }
    /**
     * Stores the flag and applies it at once. onPrepared sets looping from the auto-play flag when
     * a later prepare completes.
     */
    public void SetLooping(boolean looping) {
        m_bLoop = looping;
        m_MediaPlayer.setLooping(looping);
    }

    @SuppressLint("NewApi")
    public void SetPlaybackRate(float value) {
        if (DEBUG) Log.i(TAG, "SetPlaybackRate");
    }

    /**
     * These checks read only the shared state and never query the player.
     */
    public boolean IsPlaying() {
        return (m_iCurrentState == State.STARTED);
    }
    public boolean IsPaused() {
        return (m_iCurrentState == State.PAUSED);
    }
    public boolean IsLoading() {
        return (m_iCurrentState == State.PREPARING);
    }

    /**
     * Leaves the static player null and the state END, so isNotReady reports not ready for every
     * instance afterwards.
     */
    public void Release() {
        if(DEBUG) Log.i(TAG, "Release");
        m_MediaPlayer.release();
        m_MediaPlayer.setOnPreparedListener(null);
        m_MediaPlayer.setOnCompletionListener(null);
        m_MediaPlayer.setOnErrorListener(null);
        m_MediaPlayer = null;
        m_iCurrentState = State.END;
    }

    /**
     * Runs on the thread owning the GL context, because updateTexImage latches the newest frame
     * into the texture bound there. It returns true only when a new frame was latched and drawn.
     * Otherwise native drawing repeats with the previous matrix and the result is false.
     */
    public boolean Draw() {
        if (!isNotReady()) {
            synchronized (this) {
                if (m_bUpdate) {
                    // glGetError returns and clears any pending GL error flag before the texture
                    // update.
                    GLES20.glGetError();
                    m_SurfaceTexture.updateTexImage();
                    m_SurfaceTexture.getTransformMatrix(this.mMat);
                    m_bUpdate = false;
                    NativeDraw(m_iUnityTextureID, mMat);
                    return true;
                } else {
                    NativeDraw(m_iUnityTextureID, mMat);
                }
            }
        }
        return false;
    }
    /**
     * Teardown order: Stop and Release the player, free the Surface and SurfaceTexture, then
     * remove the native player by id. Clearing m_bInit lets Initialize build everything again for
     * the next player. Calling it with no player does nothing.
     */
    public void Destroy() {
        if (DEBUG) Log.i(TAG, "Destroy");
        if (m_MediaPlayer!=null) {
            if (DEBUG) Log.i(TAG, "Destroy.BEGIN");
            // Ends the profiling that createPlayer began for the ijk backend.
            if(m_MediaPlayer instanceof IjkMediaPlayer) {
                IjkMediaPlayer.native_profileEnd();
            }
            Stop();
            Release();
            // стопнуть все
            // убиться!
            if (m_Surface!=null) {
                m_Surface.release();
                m_Surface = null;
            }
            if (m_SurfaceTexture!=null) {
                m_SurfaceTexture.release();
                m_SurfaceTexture = null;
            }
            m_bInit = false;
            if (m_iUnityTextureID != -1) {
                NativeDestroyMediaPlayer(m_iUnityTextureID);
                m_iUnityTextureID = -1;
            }
            if (DEBUG) Log.i(TAG, "Destroy.END");
        }
    }

    /**
     * PREPARING, PREPARED, STARTED, PAUSED, STOPPED and PLAYBACKCOMPLETED all count as ready. Most
     * control and query methods do nothing, or return 0, in the other states.
     */
    public boolean isNotReady() {
        return (m_MediaPlayer==null) || m_iCurrentState== State.IDLE || m_iCurrentState== State.INITIALIZED ||
                m_iCurrentState== State.ERROR || m_iCurrentState== State.END;
    }

    /**
     *  Events SurfaceTexture.OnFrameAvailableListener
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Runs on whichever thread the SurfaceTexture reports frames on, so it only flags the
        // frame and leaves the texture update to Draw.
        synchronized (this) {
            m_bUpdate = true;
        }
    }

    /**
     * Events TextureView.SurfaceTextureListener
     */

    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (DEBUG) Log.i(TAG, "onSurfaceTextureAvailable:"+width+":"+height);
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        if (DEBUG) Log.i(TAG, "onSurfaceTextureSizeChanged:"+width+":"+height);
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (DEBUG) Log.i(TAG, "onSurfaceTextureDestroyed"+surfaceTexture);
        return false;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        if (DEBUG) Log.i(TAG, "onSurfaceTextureUpdated"+surfaceTexture);
    }

    /**
     * Events IMediaPlayer Events
     */
    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        // Whatever the codes, the error path ends in ERROR with an ERROR event sent to native
        // code. The one exception is code 100 while playing, which reloads the current file and
        // returns before either happens. Returning false tells the player the error was not
        // handled here.
        Log.e(TAG, "onError:"+what);
        Log.e(TAG, "extra:"+extra);
        Log.e(TAG, "ID:"+m_iUnityTextureID);
        synchronized(MPMP.this) {
            switch (what) {
                case -110:
                    Log.d("Streaming Media", "MEDIA_ERROR_TIMED_OUT");
                    break;
                case 3:
                    Log.d("Streaming Media", "MEDIA_INFO_VIDEO_RENDERING_START");
                    break;
                case 1:
                    Log.d("Streaming Media", "MEDIA_ERROR_UNKNOWN");
                    break;
                // Server died: reload the current file if it was playing
                case 100:
                    Log.d("Streaming Media", "MEDIA_ERROR_SERVER_DIED");
                    if (m_iCurrentState == State.STARTED) {
                        m_iCurrentState = State.ERROR;
                        Load(GetFilePath());
                        return false;
                    }
                    break;
                case 200:
                    Log.d("Streaming Media", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                    break;
                default:
                    // Codes not listed above set ERROR here already; the assignment after the
                    // second switch sets it for every code anyway.
                    m_iCurrentState = State.ERROR;
                    break;
            }

            switch (extra) {
                case -110:
                    Log.d("Streaming Media", "MEDIA_ERROR_TIMED_OUT");
                    break;

                case 702:
                    Log.d("Streaming Media", "MEDIA_INFO_BUFFERING_END");
                    break;

                case 701:
                    Log.d("Streaming Media", "MEDIA_INFO_METADATA_UPDATE");
                    break;
                case 802:
                    Log.d("Streaming Media", "MEDIA_INFO_METADATA_UPDATE");
                    break;
                case 800:
                    Log.d("Streaming Media", "MEDIA_INFO_BAD_INTERLEAVING");
                    break;
                case 1:
                    Log.d("Streaming Media", "MEDIA_INFO_UNKNOWN");
                    break;
                case 801:
                    Log.d("Streaming Media", "MEDIA_INFO_NOT_SEEKABLE");
                    break;
                case 700:
                    Log.d("Streaming Media", "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                    break;
                case -1007:
                    Log.d("Streaming Media", "MEDIA_ERROR_MALFORMED");
                    break;
                case -1010:
                    Log.d("Streaming Media", "MEDIA_ERROR_UNSUPPORTED");
                    break;
                case -1004:
                    Log.d("Streaming Media", "MEDIA_ERROR_IO");
                    break;
            }
            m_iCurrentState = State.ERROR;
        }

        // The event is sent after leaving the lock.
        NativeManagedCallback(m_iUnityTextureID, MPMP.Events.ERROR.getValue());
        return false;
    }

    /**
     * Only a first completion outside ERROR, with auto-play off, moves the state to
     * PLAYBACKCOMPLETED and notifies native code. Repeated completions, errors and auto-play runs
     * return silently. The event is sent outside the lock.
     */
    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        if (DEBUG) Log.i(TAG, "onCompletion:");
        synchronized (this) {
            if (m_iCurrentState == State.PLAYBACKCOMPLETED) return;
            if (m_iCurrentState == State.ERROR) return;
            if (m_bAutoPlay) return;
            m_iCurrentState = State.PLAYBACKCOMPLETED;
        }
        NativeManagedCallback(m_iUnityTextureID, MPMP.Events.PLAYBACKCOMPLETED.getValue());
        if (DEBUG) Log.i(TAG, "onCompletion.END");
    }

    /**
     * Stores the duration in milliseconds, marks the player PREPARED and, when auto-play or a
     * pending play is set, starts it. Because Play runs first, native code receives PLAY before
     * LOADED.
     */
    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        if (DEBUG) Log.i(TAG, "onPrepared:");

        synchronized (this) {
            m_dCurrentDuration = m_MediaPlayer.getDuration();
            // Looping follows the auto-play flag, replacing any value set through SetLooping
            // before this prepare.
            SetLooping(m_bAutoPlay);
            if (DEBUG) Log.i(TAG, String.format("onPrepared.GetDuration:%f", m_dCurrentDuration));
            m_iCurrentState = State.PREPARED;
        }
        if (m_bAutoPlay || m_bPlayWhenPrepared) {
            if (m_bPlayWhenPrepared) SeekTo(0, false); // Play after Stop restarts from 0
            m_bPlayWhenPrepared = false;
            Play();
        }
        NativeManagedCallback(m_iUnityTextureID, MPMP.Events.LOADED.getValue());
    }

    /**
     * Caches the new size and sends TEXTURE_CHANGED only when it differs. The cached size is not
     * cleared by Reset, so a new file with the same dimensions raises no event.
     */
    @Override
    public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int w, int h, int sarNum, int sarDen) {
        if (DEBUG) Log.i(TAG, "onVideoSizeChanged:" + w + ":"+h);
        synchronized (this) {
            if (this.m_iVideoWidth == w && this.m_iVideoHeight == h) {
                m_iVideoWidth = w;
                m_iVideoHeight = h;
            } else {
                m_iVideoWidth = w;
                m_iVideoHeight = h;
                NativeManagedCallback(m_iUnityTextureID, MPMP.Events.TEXTURE_CHANGED.getValue());
            }
        }
    }

    /**
     * Returning true reports every info event as handled; it is only logged.
     */
    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        if (DEBUG) Log.i(TAG, "onInfo:"+what + ":" + extra);
        return true;
    }


    /**
     * MediaPlayer functionality
     */

    public void setMediaPlayer(final int iMediaPlayerType) {
        // Rebuilds the player only when the type changes, so repeating the current type keeps the
        // existing player. Passing -1 destroys the player and builds none.
        if (DEBUG) Log.i(TAG, "setMediaPlayer :" + iMediaPlayerType);
        if (m_iCurrentMediaPlayerType != iMediaPlayerType) {
            m_iCurrentMediaPlayerType = iMediaPlayerType;
            newMediaPlayer();
        }
    }

    /**
     * Maps a type constant to a new backend. Any value other than the two ijk constants, including
     * 0, builds the AndroidMediaPlayer.
     */
    private IMediaPlayer createPlayer(int playerType) {
        IMediaPlayer mediaPlayer;
        switch (playerType) {
            case PV_PLAYER__IjkExoMediaPlayer:
                if (DEBUG) Log.i(TAG, "createPlayer: exo player");
                mediaPlayer = new IjkExoMediaPlayer(m_UnityActivity);
                break;
            case PV_PLAYER__IjkMediaPlayer:
                if (DEBUG) Log.i(TAG, "createPlayer: ijk player");
                // Starts the native profiling that Destroy ends for this backend.
                IjkMediaPlayer.native_profileBegin("libijkplayer.so");

                IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();

                // Player-category options set on the ijk player before any data source: OpenSL ES
                // audio and MediaCodec decoding enabled, with MediaCodec auto-rotation and
                // resolution-change handling disabled.
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles" , 1 );
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec" , 1 );
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate" , 0 );
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change" , 0 );

                mediaPlayer = ijkMediaPlayer;
                break;
            case PV_PLAYER__AndroidMediaPlayer:
            default:
                if (DEBUG) Log.i(TAG, "createPlayer: android player");
                mediaPlayer = new AndroidMediaPlayer();
                break;
        }
        return mediaPlayer;
    }

    /**
     * Treats track as a 1-based number among tracks of type 2, the audio type in the player's
     * track numbering. It converts that number to the track's index in the full list, deselects
     * the currently selected audio track and selects the new one. For types [1, 2, 2] and track 2
     * the loop stops at index 2. A number past the last audio track leaves the selection
     * unchanged.
     */
    public void SelectTrack(int track) {
        if(m_MediaPlayer!=null && m_MediaPlayer instanceof IjkMediaPlayer) {
            ITrackInfo[] trackInfo = m_MediaPlayer.getTrackInfo();
            if (trackInfo != null) {
                int iTrackIdxAudioOnly = 0;
                int iTrackIdxTotal = 0;
                boolean found = false;
                for (ITrackInfo info : trackInfo) {
                    if (info.getTrackType() == 2) {
                        iTrackIdxAudioOnly++;
                    }
                    // The match is tested after counting, so iTrackIdxTotal is still the index of
                    // the track just counted.
                    if (track == iTrackIdxAudioOnly) {
                        found = true;
                        break;
                    }
                    iTrackIdxTotal++;
                }
                if (found) {
                    DeSelectTrack(((IjkMediaPlayer)m_MediaPlayer).getSelectedTrack(2));
                    ((IjkMediaPlayer)m_MediaPlayer).selectTrack(iTrackIdxTotal);
                }
            }
        }
    }

    /**
     * The index refers to the player's full track list, not the audio-only numbering.
     */
    public void DeSelectTrack(int track) {
        if (m_MediaPlayer!=null && m_MediaPlayer instanceof IjkMediaPlayer) {
            ((IjkMediaPlayer)m_MediaPlayer).deselectTrack(track);
        }

    }

    /**
     * Converts the player's selected audio index in the full track list back to SelectTrack's
     * 1-based audio numbering. For types [1, 2, 2] with index 2 selected it returns 2. When no
     * entry matches it returns the total audio count. Without an ijk player it returns -1.
     */
    public int GetSelectedAudioTrack() {
        if (m_MediaPlayer!=null && m_MediaPlayer instanceof IjkMediaPlayer) {
            ITrackInfo[] trackInfo = m_MediaPlayer.getTrackInfo();
            if (trackInfo != null) {
                int iTrackIdxAudioOnly = 0;
                int iTrackIdxTotal = 0;
                int selectedTrack = ((IjkMediaPlayer)m_MediaPlayer).getSelectedTrack(2);
                for (ITrackInfo info : trackInfo) {
                    if (info.getTrackType() == 2) {
                        iTrackIdxAudioOnly++;
                    }
                    if (selectedTrack == iTrackIdxTotal) {
                        return iTrackIdxAudioOnly;
                    }
                    iTrackIdxTotal++;
                }
                return iTrackIdxAudioOnly;
            }

        }
        return -1;
    }

    /**
     * Returns the player's own full-list index of the selected type 1 track, without the
     * audio-style renumbering.
     */
    public int GetSelectedVideoTrack() {
        if (m_MediaPlayer!=null && m_MediaPlayer instanceof IjkMediaPlayer) {
            return ((IjkMediaPlayer)m_MediaPlayer).getSelectedTrack(1);
        }
        return -1;
    }
    /**
     * Counts type 2 entries. The first one always counts; later ones also depend on the format's
     * bit-rate UI string. Returns 0 without an ijk player or track list.
     */
    public int GetAudioTrackCount() {
        if (m_MediaPlayer!=null && m_MediaPlayer instanceof IjkMediaPlayer) {
            ITrackInfo[] trackInfo = m_MediaPlayer.getTrackInfo();
            if (trackInfo != null) {
                int result = 0;
                for (ITrackInfo info : trackInfo) {
                    if (info.getTrackType() == 2) {
                        if ( (result < 1) || (((IjkTrackInfo)info).getFormat().getString(IjkMediaFormat.KEY_IJK_BIT_RATE_UI) != "N/A" ) )
                            result++;
                    }
                }
                return result;
            } else {
                return 0;
            }
        }
        return 0;
    }


    /**
     * Prefixes the message with the method name and line number read from the current thread's
     * stack trace at depth 4.
     */
    private static void LogInfo(String Str) {
        Log.d(TAG, AMT_TAG + getMethodName(4) + " #" + getLineNumber(4) + " " + Str);
    }

    /**
     * depth indexes the array returned by getStackTrace on the current thread, so its value
     * depends on how many frames sit above the wanted caller.
     */
    private static String getMethodName(int depth) {
        return Thread.currentThread().getStackTrace()[depth].getMethodName();
    }

    private static int getLineNumber(int depth) {
        return Thread.currentThread().getStackTrace()[depth].getLineNumber();
    }
}
