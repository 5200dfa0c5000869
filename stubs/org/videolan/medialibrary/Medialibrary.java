// Stand-in for VLC's org.videolan.medialibrary.Medialibrary (libvlc's media library, not served):
// holds the file URIs of the videos that MediaParsingService found, as VLC's library gives them.
package org.videolan.medialibrary;

public class Medialibrary {
    private static final Medialibrary sInstance = new Medialibrary();
    private volatile String[] mVideoPaths = new String[0];

    public static Medialibrary getInstance() {
        return sInstance;
    }

    /** The file URIs (percent-encoded) of the known videos; empty before any scan. */
    public String[] getVideoPaths() {
        return mVideoPaths.clone();
    }

    /** Called by MediaParsingService with the result of a scan. */
    public void setVideoPaths(String[] uris) {
        mVideoPaths = uris.clone();
    }
}
