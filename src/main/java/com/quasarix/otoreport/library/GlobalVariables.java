/*
 * Application subclass that holds the activities registered with it, so that finishActivities can
 * close them all together, as MainActivity's logout does.
 */
package com.quasarix.otoreport.library;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;

public class GlobalVariables extends Application {
    private final ArrayList<Activity> activities = new ArrayList<Activity>();

    public void registerActivity(Activity activity) {
        activities.add(activity);
    }

    public void finishActivities() {
        for (Activity activity : activities) {
            activity.finish();
        }
        // Clearing drops the references, so a later call does not finish the same activities
        // again.
        activities.clear();
    }
}
