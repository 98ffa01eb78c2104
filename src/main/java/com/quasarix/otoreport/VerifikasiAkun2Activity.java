/*
 * Shows a captured photo, whose path arrives in the "file" intent extra, and lets the user either
 * retake it or send it for account verification. Retake reopens a camera activity chosen by API
 * level. Send uploads the photo with session values that are encrypted and hex-encoded, optional
 * GSM cell data, and an ID number that is entered only when the case is "idcard". A progress
 * dialog is shown during the upload. Each server response is parsed on the UI thread, where it
 * updates the session's user row and opens a dialog that can lead to the next verification screen,
 * the store page or a logout. The photo file is deleted on back, retake, destroy and confirmed
 * success, so it lives only while this screen handles it.
 */
package com.quasarix.otoreport;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.quasarix.otoreport.library.CryptoHelper;
import com.quasarix.otoreport.library.GlobalVariables;
import com.quasarix.otoreport.library.Session;
import com.quasarix.otoreport.library.UploadRequest;
import com.quasarix.otoreport.library.setting;
import com.otoreport.haypulsaku.R;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class VerifikasiAkun2Activity extends AppCompatActivity {

    /**
     * Converts HTML text into a Spanned. API 24 (N) and later use the overload that takes a mode
     * flag, and older releases use the single-argument form. It is static so that the anonymous
     * upload listener can call it through the class name.
     */
    public static Spanned toSpanned(String htmlString){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
        }else{
            return Html.fromHtml(htmlString);
        }
    }
    Session session;
    HashMap<String,String> sessionData = new HashMap<String, String>();
    /**
     * Image under review; every exit route deletes it, so it must not be treated as lasting
     * storage.
     */
    File photoFile;
    /**
     * photoCase falls back to "" when the "casefoto" extra is absent; idNumber is read from the
     * form only at send time; memberId and key come from the session in onCreate and are read
     * again in upload.
     */
    String photoCase = "", idNumber = "", memberId, key;
    /**
     * Sends the toolbar arrow through onBackPressed, so that it also deletes the photo.
     */
    private void onBackClick(View view) {
        onBackPressed();
    }
    /**
     * Deletes the discarded capture before reopening the camera. API 23 and above get
     * Camera2Activity and older releases get CameraActivity. The same photoCase is passed back, so
     * the new shot returns with the same case, and this screen finishes.
     */
    private void onRetakeClick(View view) {
        if(photoFile.exists()){
            photoFile.delete();
        }
        Intent retake;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            retake = new Intent(getApplicationContext(), Camera2Activity.class);
        } else {
            retake = new Intent(getApplicationContext(), CameraActivity.class);
        }
        retake.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        retake.putExtra("casefoto",photoCase);
        startActivity(retake);
        finish();
    }

    /**
     * The ID number is read at click time even when the form is hidden. Uploading needs the photo
     * file to still exist; otherwise only a failure alert with OK is shown.
     */
    private void onSendClick(View view) {
        EditText id_number = findViewById(R.id.nomorktp);
        idNumber = id_number.getText().toString();
        if(photoFile.exists()){
            upload();
        }else{
            new AlertDialog.Builder(this)
                    .setTitle(getApplicationContext().getString(R.string.gagal))
                    .setMessage(getApplicationContext().getString(R.string.fototidakditemukan))
                    .setPositiveButton("OK", (dialog, id) -> {
                        dialog.cancel();
                    }).show();
        }
    }

    /**
     * Deletes the photo before the normal back handling closes the screen.
     */
    @Override
    public void onBackPressed() {
        if(photoFile.exists()){
            photoFile.delete();
        }
        super.onBackPressed();
    }

    /**
     * Application object cast to GlobalVariables; the cast in onCreate needs the app's application
     * class to be that type.
     */
    GlobalVariables globals;
    ProgressDialog progressDialog;
    /**
     * One helper instance serves both the request encryption in upload and the response decryption
     * in showResult.
     */
    CryptoHelper crypto = new CryptoHelper();
    setting appSetting;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifikasi_akun2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackClick(view));
        globals = (GlobalVariables) getApplicationContext();
        globals.registerActivity(this);
        appSetting = new setting(this);

        // Member id and key are read from the "idmem" and "kunci" entries of the session's user
        // details.
        session = Session.getInstance(getApplicationContext());
        sessionData = session.getUserDetails();
        memberId = sessionData.get("idmem");
        key = sessionData.get("kunci");

        Intent gambarBaru = getIntent();
        String photoPath = gambarBaru.getStringExtra("file");
        photoCase = gambarBaru.hasExtra("casefoto")?gambarBaru.getStringExtra("casefoto"):"";
        // The intent must carry a "file" path, because every handler later calls
        // photoFile.exists().
        photoFile = new File(photoPath);
        // The bitmap is decoded only when the file exists; otherwise the image view keeps its
        // layout default.
        if(photoFile.exists()){
            Bitmap myBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
            ImageView photoView = findViewById(R.id.fotonya);
            photoView.setImageBitmap(myBitmap);
        }
        // The ID-number form is shown only for the "idcard" case; every other case, including ""
        // when the extra is missing, hides it.
        if(photoCase.equals("idcard")){
            LinearLayout formView = findViewById(R.id.layoutform);
            formView.setVisibility(View.VISIBLE);
        }else{
            LinearLayout formView = findViewById(R.id.layoutform);
            formView.setVisibility(View.GONE);
        }
        Button btnRetake = findViewById(R.id.btnUlangFoto);
        btnRetake.setOnClickListener(view -> onRetakeClick(view));
        Button btnSend = findViewById(R.id.btnKirimFoto);
        btnSend.setOnClickListener(view -> onSendClick(view));
    }
    @Override
    protected void onDestroy() {
        // Final cleanup point, so the photo is also removed when the screen ends by a route other
        // than back, retake or success.
        super.onDestroy();
        if(photoFile.exists()){
            photoFile.delete();
        }
    }
    /**
     * Expects progressDialog to be created already, which upload does just before calling it. If
     * the dialog is already showing it is dismissed and shown again with the new settings. Max is
     * 100, so onProgress values act as percentages. Exceptions are swallowed so that a display
     * failure does not stop the upload.
     */
    public void showProgress(String message) {
        try {
            progressDialog.setCancelable(false);
            progressDialog.setTitle(getApplicationContext().getString(R.string.mengupload));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setMessage(message);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog.show();
        } catch (Exception e) {

        }
    }
    /**
     * Has no try block, unlike the other two helpers, so it relies on upload having created the
     * dialog first.
     */
    public void updateProgress(int progress, String title, String message) {
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setProgress(progress);
    }
    /**
     * Tolerates a dialog that was never shown; both onResponse and onError call it.
     */
    public void dismissProgress() {
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }
    /**
     * A new progress dialog is created on each call, and the session is read again so that the
     * latest member id and key are sent. myID comes from the "regID" default preference and is
     * null if that preference was never set.
     */
    public void upload(){
        progressDialog = new ProgressDialog(this);
        File[] files = {photoFile};
        session = Session.getInstance(getApplicationContext());
        sessionData = session.getUserDetails();
        memberId = sessionData.get("idmem");
        key = sessionData.get("kunci");
        String myID = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("regID", null);
        // Cell values stay 0 or "" unless both permissions are granted, the phone is GSM, an
        // operator is reported and a cell location is available.
        int cellid = 0;
        int lac = 0;
        String m_country = "";
        String m_network_code = "";
        if(ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
            TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if(telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM){
                String networkOperator = telManager.getNetworkOperator();
                if (networkOperator != null && !networkOperator.equals("")) {
                    GsmCellLocation loc = (GsmCellLocation)telManager.getCellLocation();
                    if (loc != null) {
                        cellid = loc.getCid();
                        // Keeping only the low 16 bits maps the unknown value -1 to 65535 and
                        // leaves real area codes unchanged.
                        lac 	= loc.getLac() & 0xffff;
                        // The operator string holds a three-digit country code followed by the
                        // network code; for example, "12345" gives country "123" and network "45".
                        if (networkOperator.length() >= 3) {
                            // Extract the country code and network code
                            m_country = networkOperator.substring(0, 3);
                            m_network_code = networkOperator.substring(3);
                        }
                    }
                }
            }
        }
        // Both numbers are always converted, so m_cellid and m_lac are never null or empty and
        // always go through encryption, as "0" when no cell data was found.
        String m_cellid = Integer.toString(cellid);
        String m_lac = Integer.toString(lac);
        String strUserID = "", myID2 = "", strIMEI = "";
        try {
            // Each value is encrypted and hex-encoded. memberId is encrypted twice: with "" to
            // give strUserID, and with the session key to give strIMEI. An empty country or
            // network code is sent as "" rather than encrypted.
            strUserID = CryptoHelper.bytesToHex(crypto.encrypt(memberId, ""));
            strIMEI = CryptoHelper.bytesToHex(crypto.encrypt(memberId, key));
            myID2 = CryptoHelper.bytesToHex(crypto.encrypt(myID, ""));
            if(m_cellid == null || m_cellid.equals("")) m_cellid="";else m_cellid = CryptoHelper.bytesToHex(crypto.encrypt(m_cellid, ""));
            if(m_lac == null || m_lac.equals("")) m_lac="";else m_lac = CryptoHelper.bytesToHex(crypto.encrypt(m_lac, ""));
            if(m_country == null || m_country.equals("")) m_country="";else m_country = CryptoHelper.bytesToHex(crypto.encrypt(m_country, ""));
            if(m_network_code == null || m_network_code.equals("")) m_network_code="";else m_network_code = CryptoHelper.bytesToHex(crypto.encrypt(m_network_code, ""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Show Progress
        showProgress(getApplicationContext().getString(R.string.proses));

        UploadRequest uploadRequest = new UploadRequest();
        // The encrypted identity values and the cell fields are followed by photoCase, idNumber
        // and the app constants from setting, then the remaining literal arguments and the
        // one-element files array holding the photo.
        uploadRequest.upload(setting.serverUrl,"10106",
                strUserID,strIMEI,myID2,m_cellid,m_lac,m_country,m_network_code,
                photoCase,
                idNumber,
                setting.appCode,
                setting.appVersion,setting.appPlatform,
                "10", "81", "1", "file", files, new UploadRequest.UploadListener() {
                    // On confirmed success, deletes the photo and opens VerifikasiAkunActivity;
                    // this screen is not finished here, and onDestroy checks the file again later.
                    private void onSuccessOk(DialogInterface dialog, int id){
                        dialog.cancel();
                        if(photoFile.exists()){
                            photoFile.delete();
                        }
                        Intent verifikasi = new Intent(getApplicationContext(), VerifikasiAkunActivity.class);
                        startActivity(verifikasi);
                    }
                    // Tries the store app's market-scheme link first; if no activity handles it,
                    // ActivityNotFoundException falls back to the web page for the same package
                    // name.
                    private void openStore(DialogInterface dialog, int id){
                        dialog.cancel();
                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                    // Opens MainActivity with the "logout" extra set to true.
                    private void logout(DialogInterface dialog, int id){
                        dialog.cancel();
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.putExtra("logout", true);
                        startActivity(intent);
                    }
                    // Tries three response shapes in order. First, "0001" and "saldo" both
                    // present. Second, "0101", "0102" and "0103" all present. Third, "0001" equal
                    // to "04" with "0101" and "0102" present. A response matching none of them
                    // produces no dialog. Any JSON, missing-key or decryption error goes to the
                    // generic failure alert at the end.
                    private void showResult(String response){
                        String strTitle = "", strMessage = "", strBtn = "OK";
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if(!jsonObject.isNull("0001") && !jsonObject.isNull("saldo")){
                                session = Session.getInstance(getApplicationContext());
                                // Single quotes are doubled so server values stay inside the SQL literals
                                String values = "saldo='"+jsonObject.getString("saldo").replace("'", "''")+"', komisi='"+jsonObject.getString("komisi").replace("'", "''")+"', poin='"+jsonObject.getString("poin").replace("'", "''")+"', nama='"+jsonObject.getString("nama").replace("'", "''")+"', flashnews='"+jsonObject.getString("flashnews").replace("'", "''")+"'";
                                // This runs before the status switch, so balances are stored
                                // whatever the code is; if komisi, poin, nama or flashnews is
                                // missing, getString throws first and nothing is stored.
                                session.update("user",values,"1");
                                switch (jsonObject.getString("0001")){
                                    case "00":
                                        strTitle = getApplicationContext().getString(R.string.berhasil);
                                        try {
                                            // If reading or decrypting fails, strMessage keeps the
                                            // raw field or stays "", and the alert is still shown.
                                            strMessage = jsonObject.getString("0011");
                                            strMessage = new String(crypto.decrypt(strMessage, ""));
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                        try {
                                            new AlertDialog.Builder(VerifikasiAkun2Activity.this)
                                                    .setTitle(strTitle)
                                                    .setMessage(VerifikasiAkun2Activity.toSpanned(strMessage))
                                                    .setPositiveButton(strBtn, (dialog, id) -> {
                                                        onSuccessOk(dialog, id);
                                                    }).show();
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                        break;
                                    case "01":
                                        strTitle = getApplicationContext().getString(R.string.gagal);
                                        try {
                                            strMessage = jsonObject.getString("0011");
                                            strMessage = new String(crypto.decrypt(strMessage, ""));
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                        try {
                                            new AlertDialog.Builder(VerifikasiAkun2Activity.this)
                                                    .setTitle(strTitle)
                                                    .setMessage(VerifikasiAkun2Activity.toSpanned(strMessage))
                                                    .setPositiveButton(strBtn, (dialog, id) -> {
                                                        // Only the alert closes on failure; the photo is
                                                        // kept, so the user can retake it or send it again.
                                                        dialog.cancel();
                                                    }).show();
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                        break;
                                    // Any other status code is silently ignored after the session
                                    // update.
                                    default:
                                        break;
                                }
                            }else if(!jsonObject.isNull("0101") && !jsonObject.isNull("0102") && !jsonObject.isNull("0103")){
                                // All three strings must decrypt; a failure here skips the dialog
                                // and shows the generic failure alert.
                                String updateTitle = new String(crypto.decrypt(jsonObject.getString("0101"), ""));
                                String updateMsg = new String(crypto.decrypt(jsonObject.getString("0102"), ""));
                                String updateBtn = new String(crypto.decrypt(jsonObject.getString("0103"), ""));
                                new AlertDialog.Builder(VerifikasiAkun2Activity.this)
                                        .setTitle(updateTitle)
                                        .setMessage(VerifikasiAkun2Activity.toSpanned(updateMsg))
                                        .setPositiveButton(updateBtn, (dialog, id) -> {
                                            openStore(dialog, id);
                                        }).show();

                            }else if(!jsonObject.isNull("0001") && !jsonObject.isNull("0101") && !jsonObject.isNull("0102") && jsonObject.getString("0001").equals("04")){
                                String updateTitle = new String(crypto.decrypt(jsonObject.getString("0101"), ""));
                                String updateMsg = new String(crypto.decrypt(jsonObject.getString("0102"), ""));
                                new AlertDialog.Builder(VerifikasiAkun2Activity.this)
                                        .setTitle(updateTitle)
                                        .setMessage(VerifikasiAkun2Activity.toSpanned(updateMsg))
                                        .setPositiveButton(R.string.ok, (dialog, id) -> {
                                            logout(dialog, id);
                                        }).show();
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                            // Shows a title-only alert whose OK button does nothing more than
                            // close it.
                            new AlertDialog.Builder(VerifikasiAkun2Activity.this).setTitle(R.string.gagal).setPositiveButton(R.string.ok, null).show();
                        }
                    }
                    @Override
                    public void onResponse(String[] response) {
                        dismissProgress();
                        for (int i=0;i<response.length;i++){
                            // A per-iteration final copy is needed because the lambda can only
                            // capture effectively final variables.
                            final String resp = response[i];
                            Log.e("exxx", resp);
                            // runOnUiThread makes sure the dialogs and views are touched on the UI
                            // thread, whichever thread delivers this callback.
                            runOnUiThread(() -> showResult(resp));
                        }
                    }

                    @Override
                    public void onProgress(int transfered, int progress, int totalFiles) {
                        updateProgress(progress, getApplicationContext().getString(R.string.mengupload), getApplicationContext().getString(R.string.proses));
                    }

                    @Override
                    public void onError() {
                        dismissProgress();
                    }
                });
    }
}
