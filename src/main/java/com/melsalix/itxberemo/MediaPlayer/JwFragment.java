/*
 * A fragment version of the JW Player screen that inflates a layout holding the player view, a
 * play button and a placeholder image. It hands the view, with a listener, to JWEventHandler. The
 * listener starts playback on onLoaded, and on onError it brings the placeholder and the play
 * button back into view. Lifecycle calls are forwarded to the view, and OnJwPlayerListener is the
 * callback type it shares with the JWPlayer activity.
 */
package com.melsalix.itxberemo.MediaPlayer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.melsalix.itxberemo.R;
import com.longtailvideo.jwplayer.JWPlayerView;

public class JwFragment extends Fragment {
    JWPlayerView jwPlayer;

    OnJwPlayerListener jwPlayerListener;
    private JWEventHandler mEventHandler;

    private ImageButton btnPlay;
    private ImageView ivBeforePlayScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jwplayer, container, false);
        jwPlayer = view.findViewById(R.id.playerView);
        btnPlay = view.findViewById(R.id.btnPlay);
        ivBeforePlayScreen = view.findViewById(R.id.ivBeforePlayScreen);

        // Create listener
        jwPlayerListener = new OnJwPlayerListener() {
            @Override
            public void onLoaded() {
                jwPlayer.play();
            }

            @Override
            public void onPlay() {
            }

            @Override
            public void onError() {
                ivBeforePlayScreen.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.VISIBLE);
            }
        };

        mEventHandler = new JWEventHandler(jwPlayer, jwPlayerListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume ();
        // jwPlayer is set only in onCreateView, so these null checks cover calls made when no view
        // was created.
        if (jwPlayer != null) jwPlayer.onResume ();
    }

    @Override
    public void onPause() {
        if (jwPlayer != null) jwPlayer.onPause();
        super.onPause ();
    }

    @Override
    public void onDestroy() {
        if (jwPlayer != null) jwPlayer.onDestroy();
        super.onDestroy ();
    }

    /**
     * These are callbacks for player events; both implementers here react to onLoaded and leave
     * onPlay empty.
     */
    public interface OnJwPlayerListener{
        void onLoaded();
        void onPlay();
        void onError();
    }
}
