package com.solnoro.jdqelms;

import android.util.Log;

/**
 * Called when the user leaves the login screen with back, just before it finishes.
 */
public class BackNavigation {
    public static void onBack() {
        Log.d("JDQELMSL", "Login screen closed by back");
    }
}
