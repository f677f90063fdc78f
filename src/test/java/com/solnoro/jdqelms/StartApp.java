package com.solnoro.jdqelms;

import android.app.Activity;

import org.junit.Test;

/**
 * The app's start, not a test (surefire's default includes skip it; start.sh runs it): launches
 * StartupActivity as the launcher does, follows the screens it opens and prints what shows.
 */
public class StartApp extends AppHost {
    @Test
    public void start() {
        launch(StartupActivity.class);
        next(LessonsActivity.class);
        Activity shown = next(LoginActivity.class);
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " - " + shown.getTitle());
        System.out.println("Shows: " + texts(shown.getWindow().getDecorView()));
    }
}
