/*
 * Asks the system camera app for a photo as soon as it is created. On a successful result it
 * writes the returned Bitmap as a JPEG into the cache directory and passes the file path and the
 * casefoto extra on to VerifikasiAkun2Activity. It finishes in every outcome, so it never stays on
 * screen.
 */
package com.quasarix.otoreport;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String photoCase = getIntent().getStringExtra("casefoto");
        // A casefoto of "idcard" gives foto_idcard.jpg, and a missing extra gives foto_null.jpg.
        File photo = new File(getCacheDir(), "foto_" + photoCase + ".jpg");
        if (resultCode == RESULT_OK) {
            try (FileOutputStream out = new FileOutputStream(photo)) {
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
                Intent review = new Intent(getApplicationContext(), VerifikasiAkun2Activity.class);
                review.putExtra("file", photo.getAbsolutePath());
                review.putExtra("casefoto", photoCase);
                startActivity(review);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
