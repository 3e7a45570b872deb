/*
 * Hosts a drawing screen: a DrawView added to a frame supplies the strokes, while imgView supplies
 * the background color or a picked picture, and the menu sends tool, size, color, undo, clear and
 * pick commands to the DrawView. Picked images come back in onActivityResult, which clears the
 * strokes, frees the old bitmap and shows the new one, turning gallery picks upright by their EXIF
 * tag. Saving renders the DrawView onto imgView's drawing cache, writes a PNG to the public
 * Downloads folder and returns its Uri as the activity result. Back opens a one-time dialog that
 * finishes with or without saving.
 */
package com.melsalix.itxberemo.Draw;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.melsalix.itxberemo.Config.RealPathUtil;
import com.melsalix.itxberemo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Both color pickers report back through colorChanged, told apart by the key they were built with.
 */
public class DrawActivity extends AppCompatActivity implements ColorPicker.OnColorChangedListener {

    /**
     * Request codes for startActivityForResult; onActivityResult picks its branch by them.
     */
    private static final int TAKE_GALLERY_REQUESTCODE = 2;

    private static final int TAKE_CAMERA_REQUESTCODE = 1;
    /**
     * Static, so it outlives this activity instance; it becomes true once a gallery bitmap was
     * shown, which lets onActivityResult recycle imgView's bitmap before replacing it.
     */
    private static boolean SET_IMAGEVIEW = false;

    private DrawView drawView;
    private DrawActivity _instance;
    /**
     * These colors are static, so within one process a new activity opens each picker with the
     * last chosen color; DrawView keeps its own copies.
     */
    private static int m_penColor = Color.BLACK;
    private static int m_backgroundColor = Color.WHITE;

    private ImageView imgView;
    /**
     * Set on the first back press and never reset, so the exit dialog appears at most once per
     * activity.
     */
    private boolean mIsBackKeyPressed = false;

    /**
     * Folder and name are fixed in onCreate, so every save from one activity rewrites the same
     * file; saveFileUri stays null until a save succeeds.
     */
    private String saveFolder = "";
    private String saveFilename = "";
    private Uri saveFileUri = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw);
        _instance = this;
        setTitle(getResources().getString(R.string.txt_draw_title_draw));

        ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);

        // Public Downloads folder on shared storage, so saved drawings can be seen outside the
        // app.
        saveFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // The timestamp has one-second resolution, so two activities started in the same second
        // get the same file name.
        saveFilename = "DRAW_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";

        // Built in code and added to main_frame, so its size follows that frame's layout.
        drawView = new DrawView(this);
        FrameLayout frm = findViewById(R.id.main_frame);
        frm.addView(drawView);

        // Starts with the last background color chosen in this process.
        imgView = findViewById(R.id.imageView);
        imgView.setBackgroundColor(m_backgroundColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_draw,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch forwards to DrawView; the numbers given to the pen size and eraser calls
        // become Paint stroke widths.
        switch (item.getItemId()) {
            case R.id.item1 :
            {
                writeImageView();
                break;
            }
            case R.id.item6 :
            {
                drawView.setDrawMode(DrawView.DRAW_MODE_FREEHAND);
                break;
            }
            case R.id.item7 :
            {
                drawView.setDrawMode(DrawView.DRAW_MODE_LINE);
                break;
            }
            case R.id.item8 :
            {
                drawView.setDrawMode(DrawView.DRAW_MODE_RECTANGLE);
                break;
            }
            case R.id.item9 :
            {
                drawView.setDrawMode(DrawView.DRAW_MODE_CIRCLE);
                break;
            }
            case R.id.item10 :
            {
                drawView.onClickPenSizeButton(2);
                break;
            }
            case R.id.item11 :
            {
                drawView.onClickPenSizeButton(5);
                break;
            }
            case R.id.item12 :
            {
                drawView.onClickPenSizeButton(8);
                break;
            }
            case R.id.item13 :
            {
                drawView.onClickPenSizeButton(12);
                break;
            }
            case R.id.item14 :
            {
                // Key "1" marks the pen picker and "2" the background picker; the last argument is
                // the picker's default color.
                ColorPicker cp = new ColorPicker(_instance, this, "1", m_penColor, Color.BLACK);
                cp.show();
                break;
            }
            case R.id.item15 :
            {
                ColorPicker cp = new ColorPicker(_instance, this, "2", m_backgroundColor, Color.WHITE);
                cp.show();
                break;
            }
            case R.id.item17 :
            {
                drawView.onClickClear();
                break;
            }
            case R.id.item2 :
            {
                drawView.onClickUndo();
                break;
            }
            case R.id.item21 :
            {
                drawView.onClickEraser(20);
                break;
            }
            case R.id.item22 :
            {
                drawView.onClickEraser(40);
                break;
            }
            case R.id.item23 :
            {
                drawView.onClickEraser(60);
                break;
            }
            case R.id.item24 :
            {
                drawView.onClickEraser(100);
                break;
            }
            case R.id.item3 :
            {
                drawView.onClickRedo();
                break;
            }
            case R.id.item30 :
            {
                // The picker result comes back under TAKE_CAMERA_REQUESTCODE, so it is handled by
                // the ImagePicker branch of onActivityResult.
                startActivityForResult(ImagePicker.getPickImageIntent(this), TAKE_CAMERA_REQUESTCODE);

                break;
            }
            default :
            {
                break;
            }
        }

        // Returns true for every item, unknown ids included, so no selection falls through to the
        // superclass.
        return true;
    }

    @Override
    public void colorChanged(String key, int color) {
        // Key "1" updates the pen; any other key is treated as the background.
        if (key == "1") {
            drawView.onClickPenColorButton(color);
            m_penColor = color;
        } else {
            imgView.setBackgroundColor(color);
            // Strokes are cleared before the background changes because eraser strokes were
            // painted in the old background color and would show against the new one.
            drawView.onClickClear();
            drawView.onClickBackgroundColorButton(color);
            m_backgroundColor = color;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the strokes and the picture as they are.
        if (resultCode != RESULT_OK) return;

        try {
            // Any OK result wipes the strokes and undo history before the new picture arrives,
            // even if decoding then fails.
            drawView.onClickClear();

            // Recycling frees the old pixels at once, so imgView must drop that bitmap, since
            // drawing a recycled bitmap throws. If imgView holds no BitmapDrawable, the cast or
            // getBitmap throws and the empty catch skips the reset.
            if (SET_IMAGEVIEW) {
                BitmapDrawable bmpDraw = (BitmapDrawable) imgView.getDrawable();
                Bitmap bmp = bmpDraw.getBitmap();
                bmp.recycle();
            }
            imgView.setImageResource(0);
        } catch (Exception e) {

        }

        if (requestCode==TAKE_GALLERY_REQUESTCODE) {
            try {
                // Resolves the returned Uri to a file path, because decodeFile and ExifInterface
                // are given a path here.
                String imagePath = RealPathUtil.getRealPath(_instance, data.getData());
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    imagePath = "file://" + imagePath;
                }

                // Decodes at full size; a file it can't decode gives null, which rotate passes
                // back unchanged. A missing orientation tag reads as ORIENTATION_NORMAL, meaning
                // no turn.
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                ExifInterface exif = new ExifInterface(imagePath);
                int exifOrientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                // For example, a photo tagged ORIENTATION_ROTATE_90 gives 90 and is turned 90
                // degrees clockwise so it shows upright.
                int rotate = exifOrientationToDegrees(exifOrientation);

                bitmap = rotate(bitmap, rotate);

                imgView.setImageBitmap(bitmap);

                // Only this line sets the flag, so only gallery bitmaps are later recycled.
                SET_IMAGEVIEW = true;
            } catch (Exception e) {
                Toast.makeText(this, "오류발생:" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        } else if(requestCode==TAKE_CAMERA_REQUESTCODE) {
            // Decoding and any turning are left to ImagePicker; this branch leaves SET_IMAGEVIEW
            // as it is.
            Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
            imgView.setImageBitmap(bitmap);
        }
    }

    /**
     * Rotates about the center with filtering; at 90 or 270 degrees the width and height swap,
     * e.g. 4000x3000 becomes 3000x4000. On OutOfMemoryError the unrotated source comes back; the
     * source is recycled only when a new bitmap replaced it, so callers must keep using the
     * returned bitmap.
     */
    public Bitmap rotate(Bitmap src, int degree) {
        if (degree == 0 || src == null)
            return src;
        Matrix matrix = new Matrix();
        matrix.setRotate(degree, src.getWidth() / 2f, src.getHeight() / 2f);

        Bitmap dst;
        try {
            dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            if (src != dst) { // recycle only if a new bitmap was created
                src.recycle();
            }
        } catch (OutOfMemoryError e) {
            return src;
        }
        return dst;
    }

    /**
     * Turns bmp 90 degrees clockwise into a new bitmap and recycles bmp, so only the returned
     * bitmap may be used afterwards.
     */
    private Bitmap imgRotate(Bitmap bmp) {
        int bWidth = bmp.getWidth();
        int bHeight = bmp.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(90);

        Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bWidth, bHeight, mtx, true);
        bmp.recycle();

        return rotatedBitmap;
    }

    /**
     * The -90 rotation comes first, then scaling by W/w and H/h, taken from the source's unrotated
     * size; e.g. w=400, h=300, W=200, H=100 give factors 0.5 and about 0.33.
     */
    private BitmapDrawable BitmapResizePrc(Bitmap img, int H, int W) {

        int w = img.getWidth();
        int h = img.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(-90);

        float xScale = ((float) W) / w;
        float yScale = ((float) H) / h;
        matrix.postScale(xScale, yScale);

        Bitmap re_bmp = Bitmap.createBitmap(img, 0, 0, w, h, matrix, true);

        return new BitmapDrawable(this.getResources(),re_bmp);
    }

    /**
     * Saves, then finishes with RESULT_OK whose Intent data is the saved Uri, or RESULT_CANCELED
     * when nothing was saved. A plain content or file Uri parses to an ACTION_VIEW Intent carrying
     * that Uri.
     */
    public void writeImageView() {
        try {
            // onSaveImage catches its own failures and does nothing when the cache is null, so
            // this carries on with whatever saveFileUri held before: null, or the Uri of an
            // earlier save of the same file.
            onSaveImage(drawView);

            Intent intent = null;
            if(saveFileUri == null) {
                setResult(RESULT_CANCELED, null);
            } else {
                try {
                    intent = Intent.parseUri(saveFileUri.toString(), Intent.URI_INTENT_SCHEME);
                    setResult(RESULT_OK, intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    setResult(RESULT_CANCELED, intent);
                }
            }

            // Finishes in every case that reaches here, even when nothing was saved.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the strokes straight into imgView's drawing-cache bitmap, so the PNG has imgView's
     * size with its background or picture underneath. A failure shows in a toast and leaves
     * saveFileUri unchanged.
     */
    private void onSaveImage(View view) {
        // The drawing cache holds imgView as rendered, background color or picture; it is null
        // while imgView has no size.
        imgView.setDrawingCacheEnabled(true);
        Bitmap backgroundBitmap = imgView.getDrawingCache();
        FileOutputStream fos = null;

        File folder = new File(saveFolder);
        if(!folder.exists()){
            // The result is ignored; a folder that can't be made shows up later, when opening the
            // file fails and the toast appears.
            folder.mkdirs();
        }

        if(backgroundBitmap != null) {
            try{
                File file = new File(saveFolder, saveFilename);
                // FileOutputStream creates and truncates the file itself, so a failure here is
                // only logged.
                if(!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // view.draw runs DrawView.onDraw onto the cache bitmap, putting the strokes on top
                // of the background at DrawView's own coordinates.
                Canvas canvas = new Canvas(backgroundBitmap);
                view.draw(canvas);

                fos = new FileOutputStream (file);
                // PNG is lossless, so the quality value 100 has no effect.
                backgroundBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();

                // From Android 7, a file Uri handed to another app raises an exception, so a
                // content Uri from the FileProvider is used; the authority must match a provider
                // the app declares.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    saveFileUri = FileProvider.getUriForFile(_instance, "com.melsalix.itxberemo.fileprovider", file);
                } else {
                    saveFileUri = Uri.fromFile(file);
                }
            } catch(Exception e) {
                Toast.makeText(this, "오류발생:" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void backKeyPressed() {
        // Not cancelable, so the dialog closes only through one of its buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // This button ends without saving; the result is whatever an earlier save left in
        // saveFileUri.
        builder.setMessage(getResources().getString(R.string.txt_draw_title_save)).setCancelable(false).setPositiveButton(getResources().getString(R.string.button_end),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent intent = null;
                        if(saveFileUri == null) {
                            setResult(RESULT_CANCELED, null);
                        } else {
                            try {
                                intent = Intent.parseUri(saveFileUri.toString(), Intent.URI_INTENT_SCHEME);
                                setResult(RESULT_OK, intent);
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                                setResult(RESULT_CANCELED, intent);
                            }
                        }

                        DrawActivity.this.finish();
                    }
                });

        // Setting the message again leaves it unchanged; this button saves, sets the result and
        // finishes through writeImageView.
        builder.setMessage(getResources().getString(R.string.txt_draw_title_save)).setCancelable(false).setNegativeButton(getResources().getString(R.string.txt_draw_button_saveend),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        writeImageView();
                    }
                });

        final AlertDialog alertMsg = builder.create();
        alertMsg.show();
    }

    @Override
    public void onBackPressed() {
        if(!mIsBackKeyPressed) {
            mIsBackKeyPressed = true;
            backKeyPressed();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The flag also stops onBackPressed, which the default key handling calls when the key is
        // released, from opening a second dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(!mIsBackKeyPressed) {
                mIsBackKeyPressed = true;
                backKeyPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Only the three plain rotations map to degrees; flips, transposes, normal and undefined give
     * 0, e.g. ORIENTATION_ROTATE_270 gives 270 and ORIENTATION_FLIP_HORIZONTAL gives 0.
     */
    public int exifOrientationToDegrees(int exifOrientation) {
        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }
}
