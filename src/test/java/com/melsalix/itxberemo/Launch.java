/*
 * Runs one screen under Robolectric's native graphics mode, prints a line about its state and
 * saves a picture of its window. System properties select the screen and build the Intent it
 * starts with. Each case of the switch starts its screen, drains the main looper as it needs and
 * prints what it finds. The shared tail then draws the window's decor view into a bitmap of the
 * same size and writes target/<screen>.png. A JWPlayer that fails to start ends the run early,
 * with no picture.
 */
package com.melsalix.itxberemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;
import com.melsalix.itxberemo.Draw.DrawActivity;
import com.melsalix.itxberemo.MediaPlayer.JWPlayer;
import com.melsalix.itxberemo.MediaPlayer.JwFragment;
import com.melsalix.itxberemo.MediaPlayer.ZoomablePlayer;
import com.melsalix.itxberemo.MediaPlayer.ZoomableTextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * The start: runs one screen as the host app would start it, from the real manifest and
 * resources, prints what it did and writes target/SCREEN.png. Not part of the test run:
 * mvn -q test -Dtest=Launch -Dscreen=DrawActivity|JWPlayer|JwFragment|ZoomablePlayer
 * [-Dmediapath=PATH -Dmediaposition=N | -Ddata=URI]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "DrawActivity");
        String path = System.getProperty("mediapath");
        Intent intent = new Intent();
        // A data Uri wins over the mediapath property: its mediapath query parameter becomes the
        // path, and no extras are added.
        if (System.getProperty("data") != null) {
            intent.setData(Uri.parse(System.getProperty("data")));
            path = intent.getData().getQueryParameter("mediapath");
        } else if (path != null) {
            // Integer.getInteger reads the mediaposition system property and falls back to 0 when
            // it is missing or not a number.
            intent.putExtra("mediapath", path).putExtra("mediaposition", Integer.getInteger("mediaposition", 0));
        }
        Activity activity;
        switch (screen) {
            case "DrawActivity": {
                DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, intent).setup().get();
                Menu menu = shadowOf(draw).getOptionsMenu();
                System.out.println("title: " + draw.getTitle() + ", action bar shown: " + draw.getSupportActionBar().isShowing() + ", menu items: " + menu.size());
                activity = draw;
                break;
            }
            case "JWPlayer": {
                JWPlayer player;
                try {
                    player = Robolectric.buildActivity(JWPlayer.class, intent).setup().get();
                } catch (RuntimeException e) {
                    // A failure in setup may arrive wrapped, so the chain is followed to its
                    // innermost cause for the message.
                    Throwable cause = e;
                    while (cause.getCause() != null) cause = cause.getCause();
                    System.out.println("JWPlayer failed to start: " + cause.getMessage());
                    return;
                }
                idle();
                JWPlayerView view = player.findViewById(R.id.jwplayerView);
                // mediapath and mediaposition are read as static fields of JWPlayer.
                System.out.println("mediapath: " + JWPlayer.mediapath + ", position: " + JWPlayer.mediaposition + ", player: " + view.getState());
                activity = player;
                break;
            }
            case "JwFragment": {
                FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
                JwFragment fragment = new JwFragment();
                // commitNow adds the fragment at once, so its view exists on the next line.
                host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
                JWPlayerView view = fragment.getView().findViewById(R.id.playerView);
                // The item is loaded by hand with the path from the properties. The looper is then
                // drained so the player's callbacks run before the state is printed.
                view.load(new PlaylistItem.Builder().file(path).title("player").build());
                idle();
                System.out.println("player: " + view.getState() + ", preview shown: " + shown(fragment.getView(), R.id.ivBeforePlayScreen) + ", play button shown: " + shown(fragment.getView(), R.id.btnPlay));
                activity = host;
                break;
            }
            case "ZoomablePlayer": {
                // The host's media framework: it knows an existing file and fails on a missing one.
                if (path != null && new File(path).exists()) {
                    // ShadowMediaPlayer.MediaInfo(10000, 500) gives a 10-second duration and a 500
                    // ms preparation delay, and the one-second idle below outlasts that delay.
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 500));
                } else if (path != null) {
                    ShadowMediaPlayer.addException(DataSource.toDataSource(path), new FileNotFoundException(path));
                }
                ZoomablePlayer player = Robolectric.buildActivity(ZoomablePlayer.class, intent).setup().get();
                // The latest dialog right after setup is taken as the loading dialog, and its
                // state is printed again after the surface arrives.
                Dialog progress = ShadowDialog.getLatestDialog();
                System.out.println("loading dialog shown: " + progress.isShowing());
                // Robolectric renders no TextureView, so the host hands it a surface.
                ZoomableTextureView texture = player.findViewById(R.id.textureView);
                // The listener gets a SurfaceTexture with texture name 0 and the view's current
                // size.
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), texture.getWidth(), texture.getHeight());
                // Advances the main looper's clock by one second, running everything due in that
                // time.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                // The player's private mediaPlayerTexture field is read by reflection; it can be
                // null, which prints as not playing.
                MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayerTexture");
                System.out.println("playing: " + (mediaPlayer != null && mediaPlayer.isPlaying()) + ", cover shown: " + shown(player.getWindow().getDecorView(), R.id.ivBeforePlayScreen)
                        + ", loading dialog shown: " + progress.isShowing() + ", toast: " + ShadowToast.getTextOfLatestToast() + ", finishing: " + player.isFinishing());
                // A software canvas draws nothing of a window that holds a TextureView, so the
                // picture leaves the texture out.
                texture.setVisibility(View.INVISIBLE);
                activity = player;
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown screen " + screen);
        }
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the target path is relative to the
        // working directory.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + png.getAbsolutePath());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shown(View root, int id) {
        // The id must exist under root. Only VISIBLE counts, so INVISIBLE and GONE both read as
        // not shown.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
