/*
 * Sends each file in its own multipart POST, one after another on one background thread and in
 * array order, repeating the same sixteen text fields every time. Progress, the collected response
 * bodies, or a single error reach the listener on the main thread through the shared Handler.
 */
package com.quasarix.otoreport.library;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;

public class UploadRequest {
    /**
     * Names pair with the values array in upload by index, so both lists must keep the same order
     * and length.
     */
    private static final String[] FIELDS = {"request", "userid", "imei", "regid", "cellid", "lac", "country",
            "networkcode", "casefoto", "nomorktp", "appcode", "appversion", "platform", "value1", "value2", "value3"};
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public interface UploadListener {
        void onResponse(String[] response);

        /**
         * transfered receives the zero-based index of the file being sent, and progress receives
         * that file's percentage.
         */
        void onProgress(int transfered, int progress, int totalFiles);

        void onError();
    }

    public void upload(String url, String requestCode, String userId, String imei, String regId, String cellId,
                       String lac, String country, String networkCode, String photoCase, String idNumber,
                       String appCode, String appVersion, String appPlatform, String value1, String value2,
                       String value3, String fileField, File[] files, UploadListener listener) {
        String[] values = {requestCode, userId, imei, regId, cellId, lac, country, networkCode, photoCase, idNumber,
                appCode, appVersion, appPlatform, value1, value2, value3};
        new Thread(() -> {
            // With an empty files array no request is made, and onResponse gets an empty array.
            String[] responses = new String[files.length];
            try {
                for (int i = 0; i < files.length; i++) {
                    responses[i] = post(url, values, fileField, files, i, listener);
                }
                mainThread.post(() -> listener.onResponse(responses));
            } catch (IOException e) {
                e.printStackTrace();
                mainThread.post(listener::onError);
            }
        }).start();
    }

    private String post(String url, String[] values, String fileField, File[] files, int done,
                        UploadListener listener) throws IOException {
        String boundary = UUID.randomUUID().toString();
        StringBuilder head = new StringBuilder();
        for (int i = 0; i < FIELDS.length; i++) {
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(FIELDS[i])
                    .append("\"\r\n\r\n").append(values[i]).append("\r\n");
        }
        // The file part carries no Content-Type header; its bytes follow the blank line directly.
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField)
                .append("\"; filename=\"").append(files[done].getName()).append("\"\r\n\r\n");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(files[done])) {
            out.write(head.toString().getBytes("UTF-8"));
            byte[] buffer = new byte[8192];
            long sent = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                sent += n;
                // This is the percentage of the current file: after 16384 of 20000 bytes, 100 *
                // 16384 / 20000 = 81. An empty file never enters the loop, so nothing divides by
                // zero.
                int progress = (int) (100 * sent / files[done].length());
                mainThread.post(() -> listener.onProgress(done, progress, files.length));
            }
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        // A non-2xx status becomes an IOException, which ends up as onError.
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
        }
        // The \A delimiter makes the whole body one token; an empty body returns an empty string.
        try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return body.hasNext() ? body.next() : "";
        }
    }
}
