/*
 * Robolectric tests for the JWPlayer activity and JwFragment. The activity is started with its
 * media path in extras or in a data Uri. It is then taken through pause, resume, destroy,
 * orientation changes, completion and the back key. The fragment is added to a bare
 * FragmentActivity and given playlist items directly. Each test creates a fresh empty temporary
 * .mp4 and uses its path as the media; appending .missing gives a path with no file.
 */
package com.melsalix.itxberemo.MediaPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;
import com.melsalix.itxberemo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class JWPlayerTest {

    private String media;

    @Before
    public void makeMedia() throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        file.deleteOnExit();
        media = file.getAbsolutePath();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<JWPlayer> start(Intent intent) {
        // setup() returns the screen already created, started and resumed.
        return Robolectric.buildActivity(JWPlayer.class, intent).setup();
    }

    @Test
    public void playsPathFromExtras() {
        Intent intent = new Intent().putExtra("mediapath", media).putExtra("mediaposition", 0);
        ActivityController<JWPlayer> controller = start(intent);
        JWPlayerView view = controller.get().jwPlayer;
        assertEquals(PlayerState.PLAYING, view.getState());
        // Leaving the screen pauses the player, coming back plays on, closing stops it.
        controller.pause();
        assertEquals(PlayerState.PAUSED, view.getState());
        controller.resume();
        assertEquals(PlayerState.PLAYING, view.getState());
        // Steps through pause, stop and destroy in order, and only after destroy is the state
        // IDLE.
        controller.pause().stop().destroy();
        assertEquals(PlayerState.IDLE, view.getState());
    }

    @Test
    public void playsPathFromDataUri() {
        // Uri.encode keeps the path's slashes inside one query value, and mediaposition 3 ends up
        // in the static JWPlayer.mediaposition.
        Intent intent = new Intent().setData(Uri.parse("itxberemo://play?mediaposition=3&mediapath=" + Uri.encode(media)));
        JWPlayer player = start(intent).get();
        assertEquals(PlayerState.PLAYING, player.jwPlayer.getState());
        assertEquals(3, JWPlayer.mediaposition);

        // A Uri without a position starts at 0.
        player = start(new Intent().setData(Uri.parse("itxberemo://play?mediapath=" + Uri.encode(media)))).get();
        assertEquals(PlayerState.PLAYING, player.jwPlayer.getState());
        assertEquals(0, JWPlayer.mediaposition);
    }

    @Test
    public void failsWithoutPath() {
        // No path is kept from an earlier launch.
        start(new Intent().putExtra("mediapath", media));
        // The first start sets JWPlayer's static fields, and a second start with an empty Intent
        // must still fail. The failure may arrive wrapped, so its cause chain is walked down to
        // the IllegalArgumentException, whose message is the run_media_path_error string.
        Exception e = assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(JWPlayer.class, new Intent()).create());
        while (!(e instanceof IllegalArgumentException)) e = (Exception) e.getCause();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.run_media_path_error), e.getMessage());
    }

    @Test
    public void rotatesCompletesAndGoesBack() {
        ActivityController<JWPlayer> controller = start(new Intent().putExtra("mediapath", media));
        JWPlayer player = controller.get();
        Configuration config = new Configuration(player.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        // The same instance after the change shows the activity is not recreated on rotation.
        assertSame(player, controller.get());
        int flags = player.getWindow().getAttributes().flags;
        // Masking both bits checks in one comparison that landscape sets FLAG_FULLSCREEN and
        // clears FLAG_FORCE_NOT_FULLSCREEN; portrait then sets the latter.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        assertNotEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // A completion, called directly with no MediaPlayer, returns the player to IDLE.
        player.onCompletion(null);
        assertEquals(PlayerState.IDLE, player.jwPlayer.getState());
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
    }

    @Test
    public void fragmentPlaysLoadedItemAndShowsPreviewOnError() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        JwFragment fragment = new JwFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();
        JWPlayerView playerView = view.findViewById(R.id.playerView);
        View preview = view.findViewById(R.id.ivBeforePlayScreen);
        View play = view.findViewById(R.id.btnPlay);

        // A loadable item plays and hides the preview, and pausing the host pauses the fragment's
        // player.
        playerView.load(new PlaylistItem.Builder().file(media).build());
        idle();
        assertEquals(PlayerState.PLAYING, playerView.getState());
        assertEquals(View.GONE, preview.getVisibility());
        host.pause();
        assertEquals(PlayerState.PAUSED, playerView.getState());

        // For a path with no file, the fragment shows the preview and the play button again.
        playerView.load(new PlaylistItem.Builder().file(media + ".missing").build());
        idle();
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(View.VISIBLE, play.getVisibility());
        // Destroying the host leaves the player IDLE.
        host.destroy();
        assertEquals(PlayerState.IDLE, playerView.getState());
    }
}
