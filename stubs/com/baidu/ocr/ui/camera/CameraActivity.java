/*
 * Stand-in for the Baidu OCR camera screen (com.baidu.ocr.ui.camera.CameraActivity), a device:
 * it hands on to the system camera (MediaStore.ACTION_IMAGE_CAPTURE) to write the photo to the
 * file named by KEY_OUTPUT_FILE_PATH, and answers RESULT_OK when the camera took it.
 */
package com.baidu.ocr.ui.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

public class CameraActivity extends Activity {
    public static final String KEY_OUTPUT_FILE_PATH = "outputFilePath";
    public static final String KEY_CONTENT_TYPE = "contentType";
    public static final String CONTENT_TYPE_GENERAL = "general";

    private static final int REQUEST_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        String path = getIntent().getStringExtra(KEY_OUTPUT_FILE_PATH);
        if (path == null) {
            finish();
            return;
        }
        File photo = new File(path);
        photo.delete();
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        try {
            startActivityForResult(capture, REQUEST_CAPTURE);
        } catch (RuntimeException e) {
            // no camera app, or the system refuses the file address: the photo is not taken
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) return;
        File photo = new File(getIntent().getStringExtra(KEY_OUTPUT_FILE_PATH));
        if (resultCode == RESULT_OK && photo.length() > 0) {
            Intent result = new Intent();
            result.putExtra(KEY_CONTENT_TYPE, getIntent().getStringExtra(KEY_CONTENT_TYPE));
            result.putExtra(KEY_OUTPUT_FILE_PATH, photo.getAbsolutePath());
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
