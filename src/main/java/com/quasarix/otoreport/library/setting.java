/*
 * Static holder for the server address and the app's identity. appCode and appVersion stay null
 * until a setting is constructed from a Context, and a failed package lookup leaves appVersion
 * unchanged.
 */
package com.quasarix.otoreport.library;

import android.content.Context;
import android.content.pm.PackageManager;

public class setting {
    // the server: by default this machine, where the stand-in of stubs/ listens
    public static String serverUrl = "http://localhost:8080/";
    public static String appCode, appVersion;
    public static String appPlatform = "android";

    public setting(Context context) {
        appCode = context.getPackageName();
        try {
            appVersion = context.getPackageManager().getPackageInfo(appCode, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
