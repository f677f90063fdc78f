package com.solnoro.jdqelms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import app.downloads.LoginSession;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import lms.LmsServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part under Robolectric: creates WorkManager's manifest provider, starts each activity
 * that the app starts, runs the main looper while the app works in the background, and can start
 * the LMS stand-in in this JVM with a copy of its data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    public static LmsServer lms;

    @Before
    public void host() throws Exception {
        // A fresh process: WorkManager not started yet, no login yet
        Field started = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        started.setAccessible(true);
        started.set(null, null);
        WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(WorkManagerInitializer.class);
        LoginSession.sharedInstance = new LoginSession();
        LessonsActivity.session = LoginSession.sharedInstance;
    }

    /** Starts the LMS stand-in once, with a copy of stubs/lms/data, and points the proxies at it. */
    public static LmsServer lms() throws Exception {
        if (lms == null) {
            Path data = Files.createTempDirectory("lms");
            Files.createDirectories(data.resolve("files"));
            try (java.util.stream.Stream<Path> files = Files.walk(Paths.get("stubs/lms/data"))) {
                for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    Files.copy(p, data.resolve(Paths.get("stubs/lms/data").relativize(p).toString()));
                }
            }
            lms = new LmsServer(data, 0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(lms.start(0)));
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", Integer.toString(lms.tunnelPort));
            System.setProperty("javax.net.ssl.trustStore", data.resolve("lms.p12").toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        }
        lms.throttleMillis = 0;
        return lms;
    }

    public static <T extends Activity> T launch(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** Starts the activity that the app asked for last, which must be of the given class. */
    public static <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }

    /** The texts of the visible views, in layout order. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            return "[" + (text.getText().length() > 0 ? text.getText() : text.getHint()) + "]";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
