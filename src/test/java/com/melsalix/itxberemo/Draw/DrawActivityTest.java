/*
 * Robolectric tests that drive DrawActivity through its options menu and synthetic touches. They
 * read the results from the DrawView's paths list of path-and-paint pairs, the ImageView's
 * background and drawable, dialogs, toasts and the activity's result. start() builds a fresh
 * activity and picks item6, under which strokes follow each move, and item11, the width-5 pen, so
 * every test begins there. Calling start() again mid-test replaces all three fields. Colours are
 * chosen by touching the real ColorPicker view at fractions of its size.
 */
package com.melsalix.itxberemo.Draw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melsalix.itxberemo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawActivityTest {

    private DrawActivity activity;
    private DrawView drawView;
    private ImageView imageView;

    @Before
    public void start() {
        // The DrawView is taken as the frame's second child, with the ImageView as the first, as
        // the first test checks.
        activity = Robolectric.buildActivity(DrawActivity.class).setup().get();
        FrameLayout frame = activity.findViewById(R.id.main_frame);
        drawView = (DrawView) frame.getChildAt(1);
        imageView = activity.findViewById(R.id.imageView);
        menu(R.id.item6);
        menu(R.id.item11);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void stroke(float... xy) {
        // Sends one ACTION_DOWN at the first point, one ACTION_MOVE for each later point, and
        // ACTION_UP at the last point again. With two points, as in stroke(10, 10, 60, 60), that
        // is down, one move to (60, 60), then up.
        touch(drawView, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) touch(drawView, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        touch(drawView, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    /** The stroke just finished, and the paint it was drawn with. */
    private Pair<Path, Paint> lastStroke() {
        // Takes index size - 2, so the list's last entry is not the stroke just drawn; with fewer
        // than two entries this throws.
        return drawView.paths.get(drawView.paths.size() - 2);
    }

    private RectF bounds() {
        RectF r = new RectF();
        lastStroke().first.computeBounds(r, true);
        return r;
    }

    private float length() {
        return new PathMeasure(lastStroke().first, false).getLength();
    }

    /** Picks with the ColorPicker that item opens: touches at (x, y) as parts of its size, then the centre. */
    private void pickColor(int item, float x, float y) {
        menu(item);
        ColorPicker picker = (ColorPicker) ShadowDialog.getLatestDialog();
        // Runs the main looper so the dialog's view is laid out before its width is read.
        shadowOf(Looper.getMainLooper()).idle();
        View view = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The width is the picker's size, so y fractions above 1 land on the bar, which spans 1.05
        // to 1.25 of it.
        float size = view.getWidth();
        // The first touch picks, since the picker reacts to any action on the ring or the bar. The
        // ACTION_DOWN at the centre does nothing, and only the ACTION_UP there confirms and
        // dismisses.
        touch(view, MotionEvent.ACTION_DOWN, x * size, y * size);
        touch(view, MotionEvent.ACTION_DOWN, size / 2, size / 2);
        touch(view, MotionEvent.ACTION_UP, size / 2, size / 2);
        assertFalse(picker.isShowing());
    }

    private int background() {
        return ((ColorDrawable) imageView.getBackground()).getColor();
    }

    @Test
    public void opensWithTitleActionBarMenuAndDrawView() {
        assertEquals(activity.getString(R.string.txt_draw_title_draw), activity.getTitle().toString());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.item30));
        assertSame(imageView, ((FrameLayout) activity.findViewById(R.id.main_frame)).getChildAt(0));
    }

    @Test
    public void drawsEachModeWithItsGeometry() {
        stroke(10, 10, 13, 13, 50, 10, 50, 80);
        assertEquals(new RectF(10, 10, 50, 80), bounds());
        // With the move to (13, 13) skipped, the path passes (10, 10), (50, 10) and (50, 80). Its
        // length of about 100.2 is below the 110 of straight segments through those points, so it
        // is not made of straight segments.
        assertEquals(100.2f, length(), 0.1f);
        // A move under the touch tolerance on both axes is skipped.
        stroke(10, 10, 13, 13);
        // The ACTION_UP at (13, 13) adds no point either, as the zero-size bounds show.
        assertEquals(new RectF(10, 10, 10, 10), bounds());

        menu(R.id.item7);
        stroke(10, 10, 50, 80);
        // A straight line from (10, 10) to (50, 80), of length hypot(40, 70), about 80.6.
        assertEquals(Math.hypot(40, 70), length(), 0.01);

        menu(R.id.item8);
        stroke(50, 80, 10, 20);
        // Dragging up and to the left still gives a normalised rectangle, and its outline measures
        // 2 * (40 + 60) = 200.
        assertEquals(new RectF(10, 20, 50, 80), bounds());
        assertEquals(200, length(), 0.01);

        // The circle is centred on the start, with the horizontal distance as radius.
        menu(R.id.item9);
        stroke(100, 100, 130, 200);
        // The radius is 130 - 100 = 30, and the vertical distance of 100 is ignored, so the bounds
        // run from 70 to 130 on both axes.
        assertEquals(new RectF(70, 70, 130, 130), bounds());
    }

    @Test
    public void setsPenAndEraserSizes() {
        // The two arrays are parallel: items[i] must give a stroke width of sizes[i]. The loop
        // ends on item24, so the colour check below reads that item's paint.
        int[] items = {R.id.item10, R.id.item11, R.id.item12, R.id.item13, R.id.item21, R.id.item22, R.id.item23, R.id.item24};
        int[] sizes = {2, 5, 8, 12, 20, 40, 60, 100};
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            stroke(10, 10, 60, 60);
            assertEquals(sizes[i], lastStroke().second.getStrokeWidth(), 0);
        }
        // The eraser paints in the background colour.
        assertEquals(background(), lastStroke().second.getColor());
    }

    @Test
    public void picksPenColorFromTheRing() {
        // At (11/12, 1/2) the touch is 5/12 of the size right of the centre, past the ring's inner
        // edge at 1/3, at angle 0, so the hue is 0: red.
        pickColor(R.id.item14, 11 / 12f, 0.5f);
        stroke(10, 10, 60, 60);
        assertEquals(Color.RED, lastStroke().second.getColor());
        // The bar under the ring offers the default colour, black for the pen.
        pickColor(R.id.item14, 0.5f, 1.15f);
        stroke(10, 10, 60, 60);
        assertEquals(Color.BLACK, lastStroke().second.getColor());
    }

    @Test
    public void picksBackgroundColorClearsStrokesAndErasesInIt() {
        stroke(10, 10, 60, 60);
        // At (1/2, 11/12) the touch is straight below the centre, at 90 degrees, so the hue is 90,
        // which the next line computes the same way.
        pickColor(R.id.item15, 0.5f, 11 / 12f);
        int green = Color.HSVToColor(new float[]{90, 1, 1});
        assertEquals(green, background());
        assertEquals(0, drawView.paths.size());
        menu(R.id.item21);
        stroke(10, 10, 60, 60);
        assertEquals(green, lastStroke().second.getColor());

        // The next screen opens in the last chosen colour.
        start();
        assertEquals(green, background());
        pickColor(R.id.item15, 0.5f, 1.15f);
        // For the background the bar gives white, where for the pen it gave black.
        assertEquals(Color.WHITE, background());
    }

    private boolean shows(Path path) {
        // Compares by reference, so only the same Path object counts.
        return drawView.paths.stream().anyMatch(p -> p.first == path);
    }

    @Test
    public void undoesRedoesAndClears() {
        stroke(10, 10, 60, 60);
        Path first = lastStroke().first;
        menu(R.id.item12);
        stroke(20, 20, 70, 70);
        Path second = lastStroke().first;
        // Each undo takes the last stroke away, and only it.
        menu(R.id.item2);
        assertFalse(shows(second));
        assertTrue(shows(first));
        menu(R.id.item2);
        assertFalse(shows(first));
        menu(R.id.item3);
        menu(R.id.item3);
        assertTrue(shows(second));
        // After item17 clears the drawing, a redo still leaves the list empty.
        menu(R.id.item17);
        menu(R.id.item3);
        assertEquals(0, drawView.paths.size());
    }

    private File writeImage(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB_8888 bitmap at quality 90 is enough, since the tests that use it check
            // only dimensions.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return file;
    }

    private Bitmap shownBitmap() {
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    @Test
    public void showsPictureFromGalleryOrCamera() throws Exception {
        menu(R.id.item30);
        // item30 starts a chooser for a result, and its first initial intent is the camera
        // capture.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        Uri picked = Uri.fromFile(writeImage("picked.png", 30, 20, Bitmap.CompressFormat.PNG));
        // The gallery result carries a file Uri of a 30x20 PNG, and a shown width of 30 proves
        // that picture was loaded.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(30, shownBitmap().getWidth());
        // A cancelled pick keeps the picture and the strokes.
        stroke(10, 10, 60, 60);
        Path path = lastStroke().first;
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(30, shownBitmap().getWidth());
        assertTrue(shows(path));

        // The camera leaves its picture in the file it was handed and returns no Uri.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Copies the PNG's bytes into the camera's output Uri through the content resolver.
        try (InputStream in = activity.getContentResolver().openInputStream(picked);
             FileOutputStream out = (FileOutputStream) activity.getContentResolver().openOutputStream(output)) {
            out.write(in.readAllBytes());
        }
        // Clearing the drawable first means the height of 20 below can only come from this result.
        imageView.setImageDrawable(null);
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(20, shownBitmap().getHeight());
    }

    @Test
    public void turnsGalleryPictureByItsExifOrientation() throws Exception {
        File file = writeImage("exif.jpg", 40, 20, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // ORIENTATION_ROTATE_90 on a 40x20 JPEG means the shown bitmap must come out 20x40.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(20, shownBitmap().getWidth());
        assertEquals(40, shownBitmap().getHeight());

        // A result with no picture in it is reported, not thrown.
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the toast's error prefix is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("오류발생:"));
    }

    @Test
    public void savesPngAndReturnsItsContentUri() throws Exception {
        // A horizontal stroke at y = 100 from x = 10 to 200, so pixel (100, 100) lies on it and
        // (100, 300) does not.
        stroke(10, 100, 200, 100);
        int pen = lastStroke().second.getColor();
        menu(R.id.item1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri uri = shadowOf(activity).getResultIntent().getData();
        assertEquals("com.melsalix.itxberemo.fileprovider", uri.getAuthority());
        // The name must be DRAW_ followed by eight digits, an underscore, six digits and .png.
        assertTrue(uri.getPath().matches(".*/DRAW_\\d{8}_\\d{6}\\.png"));
        Bitmap png;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            png = BitmapFactory.decodeStream(in);
        }
        // The PNG has the ImageView's width, and its pixels show the pen on the background.
        assertEquals(imageView.getWidth(), png.getWidth());
        assertEquals(pen, png.getPixel(100, 100));
        assertEquals(background(), png.getPixel(100, 300));

        // A save that cannot write its file says so.
        start();
        // The save is made to fail by replacing the public Downloads directory with a plain file
        // of the same name, so the test relies on the save writing there.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        for (File file : downloads.listFiles()) file.delete();
        assertTrue(downloads.delete() && downloads.createNewFile());
        menu(R.id.item1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("오류발생:"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    private AlertDialog pressBack() {
        // Back opens an AlertDialog. The helper checks its message and returns the dialog for the
        // button clicks.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.txt_draw_title_save), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void backDialogEndsOrSavesAndEnds() {
        AlertDialog dialog = pressBack();
        assertEquals(activity.getString(R.string.button_end), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button ends the screen, which finishes with RESULT_CANCELED.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        start();
        dialog = pressBack();
        assertEquals(activity.getString(R.string.txt_draw_button_saveend), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The save-and-end button finishes with RESULT_OK.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
