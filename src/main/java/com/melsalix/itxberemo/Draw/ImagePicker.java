package com.melsalix.itxberemo.Draw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Offers the gallery and the camera in one chooser, and turns the chosen picture into a Bitmap.
 * The camera writes into the app's own cache file, handed to it through the FileProvider.
 */
public class ImagePicker {

    private static final String AUTHORITY = "com.melsalix.itxberemo.fileprovider";
    private static final String CAMERA_FILE = "camera.jpg";

    public static Intent getPickImageIntent(Context context) {
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri cameraUri = FileProvider.getUriForFile(context, AUTHORITY, getCameraFile(context));
        camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Intent chooser = Intent.createChooser(gallery, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        return chooser;
    }

    /**
     * Null unless RESULT_OK. The camera returns no Uri and leaves its picture in the app's file;
     * the gallery returns the picked picture's Uri.
     */
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        if (data == null || data.getData() == null) {
            return BitmapFactory.decodeFile(getCameraFile(context).getAbsolutePath());
        }
        try (InputStream in = context.getContentResolver().openInputStream(data.getData())) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static File getCameraFile(Context context) {
        return new File(context.getCacheDir(), CAMERA_FILE);
    }
}
