package com.quasarix.otoreport.library;

import android.app.Activity;
import android.app.Application;

// The application: the activity on screen, and whether the app lock was checked in this run
public class GlobalVariables extends Application {

    /**
     * This is static, while appLockChecked belongs to the Application object; both reset when the
     * process restarts.
     */
    private static Activity activeActivity;
    private boolean appLockChecked = false;

    public static Activity getActiveActivity() {
        return activeActivity;
    }

    public void setActiveActivity(Activity activity) {
        activeActivity = activity;
    }

    public boolean isAppLockChecked() {
        return appLockChecked;
    }

    /**
     * A null argument throws when it is unboxed.
     */
    public void setAppLockChecked(Boolean checked) {
        appLockChecked = checked;
    }
}
