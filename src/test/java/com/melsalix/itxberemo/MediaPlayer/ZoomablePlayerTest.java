/*
 * Robolectric tests that launch the ZoomablePlayer screen from an intent and check its media
 * player, cover image, progress dialog, toast and zoom transform. Each test calls start, which
 * registers the clip with ShadowMediaPlayer, builds the activity, and then calls handSurface.
 * Playback is only asserted after handSurface has handed the texture a surface. The player is read
 * through reflection, and the zoom test sends built pinch and drag events and reads the texture's
 * matrix back.
 */
package com.melsalix.itxberemo.MediaPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melsalix.itxberemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileNotFoundException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ZoomablePlayerTest {

    /**
     * Only this path has media info registered, so any other path has none unless a test adds it.
     */
    private static final String MEDIA = "/sdcard/clip.mp4";

    /**
     * Both fields are reset by every call to start, so they always refer to the latest launched
     * screen.
     */
    private ZoomablePlayer player;
    private View cover;

    /** Starts the screen and, as the host would, hands its texture a surface. */
    private ActivityController<ZoomablePlayer> start(Intent intent) {
        // A 1000 ms clip with no preparation delay, so playback can end about one second after it
        // starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<ZoomablePlayer> controller = Robolectric.buildActivity(ZoomablePlayer.class, intent).setup();
        player = controller.get();
        cover = player.findViewById(R.id.ivBeforePlayScreen);
        // Before any surface exists, the cover is visible and a dialog is showing.
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        handSurface();
        return controller;
    }

    private void handSurface() {
        ZoomableTextureView texture = player.findViewById(R.id.textureView);
        // Calls the listener directly with a 320 by 240 surface.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        // Runs posted main-thread work so that preparing and starting finish before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaPlayer mediaPlayer() {
        // Reads the private field by its name, so renaming that field breaks these tests.
        return ReflectionHelpers.getField(player, "mediaPlayerTexture");
    }

    private void assertPlaying() {
        assertTrue(mediaPlayer().isPlaying());
        assertEquals(View.GONE, cover.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void playsPathFromExtrasUntilCompletionAndReleasesOnDestroy() {
        ActivityController<ZoomablePlayer> controller = start(new Intent().putExtra("mediapath", MEDIA));
        assertPlaying();
        // A new surface, as after the screen comes back, gets a new player in place of the old one.
        MediaPlayer first = mediaPlayer();
        handSurface();
        // END means the earlier player was released when the new surface arrived.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(mediaPlayer().isPlaying());
        // Two seconds is more than the clip's 1000 ms, so completion fires and the cover comes
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, cover.getVisibility());

        MediaPlayer mediaPlayer = mediaPlayer();
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }

    @Test
    public void playsPathFromDataUriAndShowsCoverOnError() {
        // The path travels in an encoded query parameter instead of an extra.
        start(new Intent().setData(Uri.parse("itxberemo://play?mediapath=" + Uri.encode(MEDIA))));
        assertPlaying();
        shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(View.VISIBLE, cover.getVisibility());
    }

    @Test
    public void showsCoverForMissingFile() {
        // Setting this path as the data source throws, so playback never starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.mp4"), new FileNotFoundException());
        start(new Intent().putExtra("mediapath", "/sdcard/missing.mp4"));
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyPathToastsAndFinishes() {
        start(new Intent().putExtra("mediapath", ""));
        assertEquals(player.getString(R.string.run_media_path_error), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());

        // No path is kept from an earlier launch.
        start(new Intent().putExtra("mediapath", MEDIA));
        // The intent has no path, so finishing shows that the earlier launch's path is not reused.
        start(new Intent());
        assertTrue(player.isFinishing());
    }

    private static MotionEvent pinch(int action, float spread) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The fingers sit symmetrically about x = 160, 2 × spread apart; for example, a spread of
        // 1000 puts them 2000 px apart.
        coords[0].x = 160 - spread;
        coords[1].x = 160 + spread;
        coords[0].y = coords[1].y = 120;
        // Two pointers, with unit x and y precision and every other flag zero.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float[] transform(ZoomableTextureView texture) {
        float[] values = new float[9];
        texture.getTransform(new Matrix()).getValues(values);
        return values;
    }

    @Test
    public void zoomsWithinBoundsAndDragsInsideThePicture() {
        start(new Intent().putExtra("mediapath", MEDIA));
        ZoomableTextureView texture = player.findViewById(R.id.textureView);
        int width = texture.getWidth();
        texture.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 150, 120, 0));
        // The pointer-index bits name pointer 1 as the finger going down.
        texture.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1000));
        // A pinch in stops at 1x, and out again at 5x.
        for (int spread = 950; spread >= 100; spread -= 50) {
            texture.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, spread));
        }
        // The spread shrinks from 1000 to 100, a tenfold pinch in, and the scale is held at 1.
        assertEquals(1f, transform(texture)[Matrix.MSCALE_X], 0.001f);
        for (int spread = 150; spread <= 1000; spread += 50) {
            texture.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, spread));
        }
        // The spread grows from 100 to 1000, a tenfold pinch out, and the scale is held at 5.
        assertEquals(5f, transform(texture)[Matrix.MSCALE_X], 0.001f);
        texture.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1000));

        // A drag far to the right stops where the picture's left edge meets the view's.
        texture.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 5000, 120, 0));
        // At 5x the picture is 5 × width wide, so x translation can only range from 0 down to -(5
        // − 1) × width.
        assertEquals(0f, transform(texture)[Matrix.MTRANS_X], 0.001f);
        texture.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, -5000, 120, 0));
        assertEquals(-4f * width, transform(texture)[Matrix.MTRANS_X], 0.001f);
    }
}
