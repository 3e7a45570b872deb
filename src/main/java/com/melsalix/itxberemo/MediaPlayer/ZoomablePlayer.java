/*
 * Plays one media file with the platform MediaPlayer onto the surface of a ZoomableTextureView.
 * onCreate shows a loading dialog and reads the path, but nothing plays until the texture's
 * surface exists. At that point onSurfaceTextureAvailable wraps the surface in a Surface and calls
 * prepareTextureView, which builds a fresh MediaPlayer, prepares it asynchronously and starts it
 * once it is ready. The placeholder image covers the view until playback starts and comes back on
 * completion or error, and each outcome of preparation dismisses the dialog.
 */
package com.melsalix.itxberemo.MediaPlayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.melsalix.itxberemo.R;

import java.io.IOException;

public class ZoomablePlayer extends Activity implements TextureView.SurfaceTextureListener {

    private MediaPlayer mediaPlayerTexture;
    Surface surface;
    /**
     * This field is static, so all instances share it; onCreate clears it before reading the new
     * launch's path.
     */
    private static String mediaPath;
    private ZoomablePlayer instance;
    private ProgressDialog progress;
    private ImageView bg_Screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_zoomable);

        instance = this;
        bg_Screen = findViewById(R.id.ivBeforePlayScreen);
        ZoomableTextureView textureView = findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(instance);

        progress = new ProgressDialog(instance);
        progress.setMessage("MEDIA LOADING...");
        // The dialog is shown before the surface exists; only prepareTextureView and the player
        // callbacks dismiss it.
        progress.show();

        Intent intent = getIntent();
        Uri data = getIntent().getData();
        // Same source rule as JWPlayer. With neither source, no path from an earlier launch is kept.
        mediaPath = null;
        if (intent.getExtras() != null && data == null) {
            mediaPath = intent.getExtras().getString("mediapath");
        } else if(data != null){
            mediaPath = data.getQueryParameter("mediapath");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mediaPlayerTexture != null){
            mediaPlayerTexture.release();
            mediaPlayerTexture = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish ();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void prepareTextureView() {
        // TextUtils.isEmpty treats null and "" alike, so a launch with no path, or with
        // ?mediapath=, closes the screen with a message.
        if(TextUtils.isEmpty(mediaPath)) {
            Toast.makeText(ZoomablePlayer.this, R.string.run_media_path_error, Toast.LENGTH_SHORT).show ();
            progress.dismiss();
            finish();
        }else{
            // The surface can become available again for the same activity, so any earlier player
            // is released first and only one player stays bound to the surface.
            if(mediaPlayerTexture != null){
                mediaPlayerTexture.release();
                mediaPlayerTexture = null;
            }

            mediaPlayerTexture=new MediaPlayer();
            // setDataSource must come before prepareAsync; preparation runs off the calling thread
            // and ends in onPrepared or in onError.
            mediaPlayerTexture.setSurface(surface);
            try {
                mediaPlayerTexture.setDataSource (mediaPath);
                mediaPlayerTexture.prepareAsync ();
                mediaPlayerTexture.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        bg_Screen.setVisibility(View.GONE);
                        progress.dismiss();
                    }
                });

                mediaPlayerTexture.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        bg_Screen.setVisibility(View.VISIBLE);
                        progress.dismiss();
                    }
                });

                mediaPlayerTexture.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        bg_Screen.setVisibility(View.VISIBLE);
                        progress.dismiss();
                        // Returning false reports the error as unhandled, so MediaPlayer then also
                        // calls the completion listener, which shows the placeholder and dismisses
                        // the dialog again.
                        return false;
                    }
                });
            } catch (IOException e) {
                // If setDataSource fails, the screen stays open with the placeholder shown and the
                // dialog gone, unlike the empty-path case, which finishes the activity.
                e.printStackTrace();
                bg_Screen.setVisibility(View.VISIBLE);
                progress.dismiss();
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A new Surface is made for each new SurfaceTexture, and onSurfaceTextureDestroyed
        // releases it.
        surface = new Surface(surfaceTexture);
        prepareTextureView();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        surface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
