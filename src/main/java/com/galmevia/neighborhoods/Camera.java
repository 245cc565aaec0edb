package com.galmevia.neighborhoods;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Offers to take a picture with the camera into a new file on external storage, or to pick an
 * image from another app.
 */
public class Camera {
    /**
     * Returns the Uri of the file the picture will be written to, or null when external storage
     * can't be written.
     */
    public static Uri showCameraView(Activity activity, int requestCode) {
        if (!Util.checkExternalStorage().writable) {
            return null;
        }
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Neighborhoods");
        directory.mkdirs();
        Uri photoUri = Uri.fromFile(new File(directory, "IMG_" + System.currentTimeMillis() + ".jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});
        activity.startActivityForResult(chooser, requestCode);
        return photoUri;
    }
}
