/*
 * Drives the photo-review screen through each user path against UploadServer and checks the report
 * text, the Session contents and the intents it starts. A final test covers the camera step and
 * the verification screen that lead to the review screen. Each test gets a fresh server, a seeded
 * user row and a small JPEG in the cache directory.
 */
package com.quasarix.otoreport;

import static com.quasarix.otoreport.ReviewScreenStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.otoreport.haypulsaku.R;
import com.quasarix.otoreport.library.*;
import com.sun.net.httpserver.HttpServer;

import java.io.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VerifikasiAkun2ActivityTest {
    private final File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "foto.jpg");
    private HttpServer server;
    private VerifikasiAkun2Activity activity;

    @Before
    public void setUp() throws Exception {
        // Clearing the singleton makes Session bind to this test's application instead of one kept
        // from an earlier test.
        ReflectionHelpers.setStaticField(Session.class, "instance", null);
        server = startServer();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 30 JPEG decodes to a drawable with a positive width, so reports say photo
            // set.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String play(String photoCase, String action, String idNumber) throws InterruptedException {
        activity = open(photo.getPath(), photoCase).get();
        return act(activity, action, idNumber);
    }

    /**
     * Presses the newest dialog's positive button and idles the main looper so the work its
     * handler posts gets run.
     */
    private void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openShowsPhotoAndFormOnlyForIdCard() throws Exception {
        assertEquals("photo set, form shown\nphoto file exists", play("idcard", "", ""));
        // The ID-number form shows only for idcard.
        assertEquals("photo set, form hidden\nphoto file exists", play("selfie", "", ""));
    }

    @Test
    public void backArrowDeletesPhotoAndFinishes() throws Exception {
        assertTrue(play("selfie", "back", "").endsWith("\nphoto file deleted, screen finishing"));
    }

    @Test
    public void retakeDeletesPhotoAndOpensCameraStep() throws Exception {
        // Retake reopens the camera step with the same case and discards this photo.
        assertTrue(play("selfie", "retake", "").endsWith("\nopened: Camera2Activity Bundle[{casefoto=selfie}]\nphoto file deleted, screen finishing"));
    }

    @Test
    public void pauseKeepsPhotoAndDestroyDeletesIt() {
        // pause alone keeps the file; only destroy removes it.
        var screen = open(photo.getPath(), "selfie").pause();
        assertTrue(photo.exists());
        screen.destroy();
        assertFalse(photo.exists());
    }

    @Test
    public void sendWithoutPhotoSaysPhotoNotFound() throws Exception {
        photo.delete();
        // With the photo gone, the report lists only the failure dialog and no progress dialog.
        assertEquals("photo not set, form hidden\ndialog: Gagal | Foto tidak ditemukan.\nphoto file deleted", play("selfie", "send", ""));
    }

    @Test
    public void acceptedUploadUpdatesSessionAndOkOpensVerification() throws Exception {
        // The server's <b> markup around the case does not appear in the reported message, and the
        // progress dialog ends up dismissed.
        assertTrue(play("idcard", "send", "3201234567890123").endsWith("(dismissed)\ndialog: Berhasil | Foto idcard diterima.\nphoto file exists"));
        // The name comes from the server's reply and is now stored in Session.
        assertEquals("Siti Nur'aini", Session.getInstance(activity).getUserDetails().get("nama"));
        clickOk();
        assertTrue(report(activity).endsWith("opened: VerifikasiAkunActivity null\nphoto file deleted"));
    }

    @Test
    public void refusedUploadsShowTheServersDialogs() throws Exception {
        // Six digits fail the sixteen-digit check, so the screen shows the server's refusal and
        // keeps the photo.
        assertTrue(play("idcard", "send", "320123").endsWith("Gagal | Nomor KTP harus 16 angka.\nphoto file exists"));
        setting.appVersion = "1.9";
        // This is a second send on the same screen. Version 1.9 is below the server's minimum, and
        // that check comes before the ID-number check, so the empty number does not matter.
        assertTrue(act(activity, "send", "").endsWith("Update Aplikasi | Versi 1.9 tidak didukung lagi, minimal versi 2.0.\nphoto file exists"));
        clickOk();
        assertTrue(report(activity).endsWith("opened: market://details?id=com.otoreport.haypulsaku null\nphoto file exists"));
    }

    @Test
    public void wrongKeyEndsSessionAndLogsOut() throws Exception {
        // A kunci that is not the member's key makes the server answer with its session-ended
        // reply.
        Session.getInstance(RuntimeEnvironment.getApplication()).update("user", "kunci='salah'", "1");
        assertTrue(play("selfie", "send", "").endsWith("Sesi Berakhir | Silakan login kembali.\nphoto file exists"));
        clickOk();
        Intent logout = shadowOf(activity).getNextStartedActivity();
        assertEquals("MainActivity Bundle[{logout=true}]", describe(logout));
        // Running MainActivity with that intent performs the logout, which empties the user table.
        Robolectric.buildActivity(MainActivity.class, logout).setup();
        assertTrue(Session.getInstance(activity).getUserDetails().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreachableServerOnlyDismissesProgress() throws Exception {
        // With nothing listening the POST fails, so only the progress dialog is left, and it is
        // dismissed.
        server.stop(0);
        assertTrue(play("selfie", "send", "").endsWith("\ndialog: Mengupload | Sedang diproses… (dismissed)\nphoto file exists"));
    }

    @Test
    public void cameraStepOpensReviewAndVerificationOpensCameraStep() {
        Camera2Activity camera = Robolectric.buildActivity(Camera2Activity.class,
                new Intent().putExtra("casefoto", "idcard")).setup().get();
        // Answers the pending capture request with a bitmap under data, as a camera app does.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        Intent review = shadowOf(camera).getNextStartedActivity();
        assertTrue(describe(review).startsWith("VerifikasiAkun2Activity "));
        assertEquals("idcard", review.getStringExtra("casefoto"));
        assertTrue(new File(review.getStringExtra("file")).length() > 0);
        assertTrue(camera.isFinishing());

        VerifikasiAkunActivity verification = Robolectric.buildActivity(VerifikasiAkunActivity.class).setup().get();
        verification.findViewById(R.id.btnFotoKtp).performClick();
        // The button picks Camera2Activity here, so the test SDK is API 23 or later.
        assertEquals("Camera2Activity Bundle[{casefoto=idcard}]", describe(shadowOf(verification).getNextStartedActivity()));
    }
}
