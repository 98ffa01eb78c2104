/*
 * Shows the verification layout and wires its two buttons to start the camera step, with casefoto
 * set to idcard or selfie.
 */
package com.quasarix.otoreport;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.otoreport.haypulsaku.R;

public class VerifikasiAkunActivity extends AppCompatActivity {

    private void openCamera(String photoCase) {
        // Devices on API 23 or later get Camera2Activity and older ones get CameraActivity; the
        // casefoto extra later names the photo file.
        startActivity(new Intent(getApplicationContext(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Camera2Activity.class : CameraActivity.class).putExtra("casefoto", photoCase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifikasi_akun);
        findViewById(R.id.btnFotoKtp).setOnClickListener(view -> openCamera("idcard"));
        findViewById(R.id.btnFotoSelfie).setOnClickListener(view -> openCamera("selfie"));
    }
}
