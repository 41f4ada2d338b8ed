/*
 * A Robolectric shadow for MediaSession that stores the last metadata, playback state and callback
 * the app sets, so tests can read them once they extract the shadow.
 */
package org.talsano.avogbanna;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

/** The system's side of a MediaSession, played for the tests: it keeps what the app hands the session. */
@Implements(MediaSession.class)
public class SessionRecorder extends ShadowMediaSession {

    /**
     * Each field holds only the latest value and stays null until the app sets it.
     */
    MediaMetadata metadata;
    PlaybackState state;
    MediaSession.Callback callback;

    @Implementation
    protected void setMetadata(MediaMetadata metadata) { this.metadata = metadata; }

    @Implementation
    protected void setPlaybackState(PlaybackState state) { this.state = state; }

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) { this.callback = callback; }
}
