/*
 * Shared helpers for the review-screen tests, statically imported by VerifikasiAkun2ActivityTest,
 * plus a run entry driven by system properties. startServer must come first, because it points
 * setting.serverUrl at UploadServer and seeds the user row. open then builds the screen, act
 * performs one user action, and report reads back what changed, consuming the started-activity
 * queue as it goes.
 */
package com.quasarix.otoreport;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.appcompat.widget.Toolbar;

import com.otoreport.haypulsaku.R;
import com.quasarix.otoreport.library.*;
import com.sun.net.httpserver.HttpServer;

import java.io.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.UploadServer;

/**
 * The start: the photo-review screen under Robolectric, its host here, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewScreenStart {

    static HttpServer startServer() throws IOException {
        HttpServer server = UploadServer.start(0);
        setting.serverUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        // the user row that the larger program's login puts in Session
        Session.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
                "INSERT INTO user (id, idmem, kunci) VALUES (1, ?, ?)", new Object[]{"HP1001", UploadServer.member("HP1001")[0]});
        // The seeded row is id 1, the row Session reads, and its kunci is member HP1001's key from
        // UploadServer's data.
        return server;
    }

    static ActivityController<VerifikasiAkun2Activity> open(String photoPath, String photoCase) {
        // setup() drives the activity through create, start and resume, so the layout and the
        // photo are in place on return.
        return Robolectric.buildActivity(VerifikasiAkun2Activity.class,
                new Intent().putExtra("file", photoPath).putExtra("casefoto", photoCase)).setup();
    }

    /** send (with the ID number; waits for the answer), retake or back (the toolbar's arrow); then the report. */
    static String act(VerifikasiAkun2Activity activity, String action, String idNumber) throws InterruptedException {
        if (action.equals("send")) {
            ((EditText) activity.findViewById(R.id.nomorktp)).setText(idNumber);
            activity.findViewById(R.id.btnKirimFoto).performClick();
            // The upload runs on its own thread, so this polls up to 1000 times at 10 ms
            // intervals. Each round idles the main looper so the listener's posted callbacks run,
            // and polling stops once the progress dialog is gone or hidden.
            for (int i = 0; i < 1000 && activity.progressDialog != null && activity.progressDialog.isShowing(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } else if (action.equals("retake")) {
            activity.findViewById(R.id.btnUlangFoto).performClick();
        } else if (action.equals("back")) {
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                // The navigation arrow is an ImageButton child of the Toolbar; every such child is
                // clicked.
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    toolbar.getChildAt(i).performClick();
                }
            }
        }
        return report(activity);
    }

    /** What the screen shows, the dialogs so far, the activities opened since the last report, and the photo file. */
    static String report(VerifikasiAkun2Activity activity) {
        Drawable photo = ((ImageView) activity.findViewById(R.id.fotonya)).getDrawable();
        // A drawable counts as set only when its intrinsic width is positive.
        StringBuilder report = new StringBuilder("photo ").append(photo != null && photo.getIntrinsicWidth() > 0 ? "set" : "not set")
                .append(activity.findViewById(R.id.layoutform).getVisibility() == View.VISIBLE ? ", form shown\n" : ", form hidden\n");
        // The shown dialogs include those already dismissed, and these get the (dismissed) marker.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            report.append("dialog: ").append(shadowOf((AlertDialog) dialog).getTitle()).append(" | ")
                    .append(shadowOf((AlertDialog) dialog).getMessage()).append(dialog.isShowing() ? "\n" : " (dismissed)\n");
        }
        // Each call removes an intent from the queue, so a second report lists only newer ones.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            report.append("opened: ").append(describe(next)).append('\n');
        }
        return report.append("photo file ").append(activity.photoFile.exists() ? "exists" : "deleted")
                .append(activity.isFinishing() ? ", screen finishing" : "").toString();
    }

    static String describe(Intent intent) {
        // Explicit intents print the class name without the package prefix, and implicit ones
        // print their data URI; extras print as a Bundle or as null.
        return (intent.getComponent() == null ? intent.getDataString()
                : intent.getComponent().getClassName().replace("com.quasarix.otoreport.", "")) + " " + intent.getExtras();
    }

    @Test
    public void run() throws Exception {
        HttpServer server = startServer();
        // The properties photo, case, action and nomor choose the scenario; an unknown or empty
        // action only reports.
        VerifikasiAkun2Activity activity = open(System.getProperty("photo", ""), System.getProperty("case", "idcard")).get();
        System.out.println(act(activity, System.getProperty("action", ""), System.getProperty("nomor", "")));
        View screen = activity.getWindow().getDecorView();
        // Draws the window into a bitmap that is saved as target/screen.png, relative to the
        // working directory.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop(0);
    }
}
