/*
 * Small working replacement for the camera app's CropImage activity: crops the image of the data
 * Uri to a centred square, scales it to outputX x outputY and writes it as JPEG to EXTRA_OUTPUT.
 */
package com.android.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap source = BitmapFactory.decodeFile(getIntent().getData().getPath());
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
                (source.getHeight() - side) / 2, side, side);
        Bitmap output = Bitmap.createScaledBitmap(square,
                getIntent().getIntExtra("outputX", side), getIntent().getIntExtra("outputY", side), true);
        Uri out = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            FileOutputStream stream = new FileOutputStream(out.getPath());
            try {
                output.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            } finally {
                stream.close();
            }
            setResult(RESULT_OK);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
