/*
 * Stand-in for the JW Player SDK's player view, which no package registry here serves. It decodes
 * and shows no media: it keeps the loaded item, tracks the player state, and reports "loaded",
 * "playing" and "error" to its listeners later on the main thread, as the real player does.
 */
package com.longtailvideo.jwplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JWPlayerView extends View {

    public interface OnLoadedListener {
        void onLoaded(PlaylistItem item);
    }

    public interface OnPlayListener {
        void onPlay();
    }

    public interface OnErrorListener {
        void onError(String message);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnLoadedListener> mLoadedListeners = new ArrayList<>();
    private final List<OnPlayListener> mPlayListeners = new ArrayList<>();
    private final List<OnErrorListener> mErrorListeners = new ArrayList<>();
    private PlaylistItem mItem;
    private PlayerState mState = PlayerState.IDLE;

    public JWPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnLoadedListener(OnLoadedListener listener) {
        mLoadedListeners.add(listener);
    }

    public void addOnPlayListener(OnPlayListener listener) {
        mPlayListeners.add(listener);
    }

    public void addOnErrorListener(OnErrorListener listener) {
        mErrorListeners.add(listener);
    }

    /** Keeps the item; its check and the report to the listeners follow on the main thread. */
    public void load(final PlaylistItem item) {
        stop();
        mItem = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String error = check(item.getFile());
                if (error != null) {
                    for (OnErrorListener listener : new ArrayList<>(mErrorListeners)) listener.onError(error);
                } else {
                    mItem = item;
                    for (OnLoadedListener listener : new ArrayList<>(mLoadedListeners)) listener.onLoaded(item);
                }
            }
        });
    }

    /** An item needs a file; a local path or file: Uri must exist. Other Uris are taken as they are. */
    private static String check(String file) {
        if (TextUtils.isEmpty(file)) return "The item has no file";
        Uri uri = Uri.parse(file);
        String path = uri.getScheme() == null ? file : "file".equals(uri.getScheme()) ? uri.getPath() : null;
        if (path != null && !new File(path).exists()) return "File not found: " + file;
        return null;
    }

    public void play() {
        if (mItem == null) return;
        mState = PlayerState.PLAYING;
        for (OnPlayListener listener : new ArrayList<>(mPlayListeners)) listener.onPlay();
    }

    public void stop() {
        mState = PlayerState.IDLE;
    }

    public PlayerState getState() {
        return mState;
    }

    /** Plays on where onPause paused, the only place that pauses. */
    public void onResume() {
        if (mState == PlayerState.PAUSED) play();
    }

    public void onPause() {
        if (mState == PlayerState.PLAYING) mState = PlayerState.PAUSED;
    }

    public void onDestroy() {
        stop();
        mHandler.removeCallbacksAndMessages(null);
        mLoadedListeners.clear();
        mPlayListeners.clear();
        mErrorListeners.clear();
    }
}
