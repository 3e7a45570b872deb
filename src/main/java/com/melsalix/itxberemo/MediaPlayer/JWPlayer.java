/*
 * An activity that plays one media item in a JW Player view. onCreate takes the item's path and a
 * start position from the intent's extras or from its data URI's query parameters, and refuses to
 * start without a path. It then loads a one-item playlist and hands the view, along with a
 * listener, to JWEventHandler. The listener's onLoaded starts playback. The other lifecycle
 * callbacks only forward to the view, and orientation changes switch the window's fullscreen
 * flags.
 */
package com.melsalix.itxberemo.MediaPlayer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.melsalix.itxberemo.R;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

public class JWPlayer extends Activity implements MediaPlayer.OnCompletionListener {
    JWPlayerView jwPlayer;
    private JWPlayer instance;
    private JWEventHandler mEventHandler;
    /**
     * These are static, so any code in the process can see the last launch's values; onCreate
     * resets mediapath on each launch.
     */
    public static String mediapath;
    public static int mediaposition;

    JwFragment.OnJwPlayerListener jwPlayerListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jwplayer);
        instance = this;
        jwPlayer = findViewById(R.id.jwplayerView);

        Intent intent = getIntent();
        Uri data = getIntent().getData();
        // Extras are read only when there is no data URI, and a data URI's query parameters always.
        // With neither, no path from an earlier launch is kept.
        mediapath = null;
        if (intent.getExtras() != null && data == null) {
            mediapath = intent.getExtras().getString("mediapath");
            mediaposition = intent.getExtras().getInt("mediaposition");
        } else if(data != null){
            mediapath = data.getQueryParameter("mediapath");
            // A missing or non-numeric mediaposition parameter gives 0, as a missing extra does.
            try {
                mediaposition = Integer.parseInt (data.getQueryParameter ("mediaposition"));
            } catch (NumberFormatException e) {
                mediaposition = 0;
            }
        }

        // A null path ends onCreate with an exception instead of loading an empty playlist item;
        // extras that carry only a mediaposition key are one way to get here.
        if(mediapath == null) throw new IllegalArgumentException (instance.getResources ().getString (R.string.run_media_path_error));
        // Configure Jw PlayList
        PlaylistItem mPlaylistItem = new PlaylistItem.Builder ()
                .file (mediapath) // enter url file
                .title ("player")
                .build();

        // load item
        jwPlayer.load (mPlaylistItem);

        // Create listener
        jwPlayerListener = new JwFragment.OnJwPlayerListener() {
            @Override
            public void onLoaded() {
                jwPlayer.play();
            }

            @Override
            public void onPlay() {
            }

            @Override
            public void onError() {
            }
        };

        // The activity never calls the listener itself; it is handed, with the view, to
        // JWEventHandler, and playback begins only when onLoaded is invoked.
        mEventHandler = new JWEventHandler(jwPlayer, jwPlayerListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards lifecycle calls to the player view, as JwFragment does.
        jwPlayer.onResume();
    }

    @Override
    protected void onPause() {
        // The view is paused before the activity's own pause, and in onDestroy it is destroyed
        // before the activity's own destroy, the reverse of onResume's order.
        jwPlayer.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        jwPlayer.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes the activity at once; the event still goes on to the default key
            // handling.
            finish ();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only a view that is playing is stopped; any other state is left as it is.
        if(jwPlayer != null && jwPlayer.getState() == PlayerState.PLAYING){
            jwPlayer.stop();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        switch (newConfig.orientation){
            case Configuration.ORIENTATION_PORTRAIT:
                this.getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so the landscape case
                // clears it before it asks for fullscreen.
                this.getWindow().clearFlags (WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                this.getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
        }
    }
}
