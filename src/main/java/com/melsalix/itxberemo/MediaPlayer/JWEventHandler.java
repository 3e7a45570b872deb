/*
 * Relays a JWPlayerView's events to a JwFragment.OnJwPlayerListener. The constructor subscribes
 * this object to the view's loaded, play and error events. Each callback then calls the listener's
 * matching no-argument method, so the playlist item and the error message go no further.
 */
package com.melsalix.itxberemo.MediaPlayer;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

/**
 * Listens to a JWPlayerView and hands its "loaded", "playing" and "error" events on to an
 * OnJwPlayerListener.
 */
public class JWEventHandler implements JWPlayerView.OnLoadedListener, JWPlayerView.OnPlayListener,
        JWPlayerView.OnErrorListener {

    private final JwFragment.OnJwPlayerListener mListener;

    public JWEventHandler(JWPlayerView jwPlayerView, JwFragment.OnJwPlayerListener listener) {
        mListener = listener;
        jwPlayerView.addOnLoadedListener(this);
        jwPlayerView.addOnPlayListener(this);
        jwPlayerView.addOnErrorListener(this);
    }

    @Override
    public void onLoaded(PlaylistItem item) {
        mListener.onLoaded();
    }

    @Override
    public void onPlay() {
        mListener.onPlay();
    }

    @Override
    public void onError(String message) {
        mListener.onError();
    }
}
