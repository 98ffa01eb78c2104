/*
 * Runs without a layout and finishes at once. Only when started with the boolean extra logout set
 * to true does it first delete the stored user and finish every activity registered with the
 * application.
 */
package com.quasarix.otoreport;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quasarix.otoreport.library.GlobalVariables;
import com.quasarix.otoreport.library.Session;

public class MainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("logout", false)) {
            Session.getInstance(getApplicationContext()).logout();
            ((GlobalVariables) getApplicationContext()).finishActivities();
        }
        finish();
    }
}
