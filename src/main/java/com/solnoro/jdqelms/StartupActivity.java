package com.solnoro.jdqelms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: opens the lessons screen, which sends the user to login when no session is active.
 */
public class StartupActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, LessonsActivity.class));
        finish();
    }
}
