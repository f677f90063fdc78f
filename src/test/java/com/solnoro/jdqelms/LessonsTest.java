/*
 * Covers the lessons screen after login: download controls, a malformed lessons array,
 * notification dialogs, pull-to-refresh and menu navigation. Tests reach the app's SQLite database
 * through a fresh DatabaseHelper to seed rows and count matches. They drive the UI through
 * Robolectric shadows and poll with waitUntil wherever the app finishes its work off the main
 * thread.
 */
package com.solnoro.jdqelms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.downloads.AsyncResult;
import app.downloads.DatabaseHelper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LessonsTest extends AppHost {
    static SQLiteDatabase db() {
        // Opens the database the app uses, so rows inserted here are visible to the activities and
        // rows they write can be counted here.
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    static int count(String sql) {
        // try-with-resources closes the cursor once the rows have been counted.
        try (Cursor c = db().rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    @Test
    public void audioControlStartsTheDownloadOfTheLessonsAudio() throws Exception {
        LessonsActivity lessons = LoginTest.lessons();
        waitUntil("the download records", () -> lessons.dataManager.records != null);
        lessons.lessonList.getChildAt(0).findViewById(R.id.lesson_audio).performClick();
        waitUntil("the download row", () -> count("SELECT * FROM downloads WHERE url='http://lms.sunrise.example/files/greetings.mp3'") == 1);
    }

    @Test
    public void badLessonsArrayShowsNoRows() throws Exception {
        LessonsActivity lessons = LoginTest.lessons();
        // This lessons array is expected to be rejected as a whole: lessons becomes null, and the
        // adapter, which counts a null array as empty, shows no rows.
        LessonsActivity.session.response = new JSONObject("{\"code\":0,\"lessons\":[{\"name\":\"Lesson 1\",\"audioAddress\":\"a.mp3\"}]}");
        lessons.loadLessons();
        assertNull(lessons.lessons);
        assertEquals(0, lessons.lessonAdapter.getCount());
    }

    static ContentValues notification(String title, long age, int displayed) {
        ContentValues row = new ContentValues();
        row.put("title", title);
        row.put("description", title + " text");
        // The time is in epoch seconds, moved back by age seconds.
        row.put("time", System.currentTimeMillis() / 1000 - age);
        row.put("displayed", displayed);
        return row;
    }

    static AlertDialog dialogTitled(String title) throws Exception {
        waitUntil(title, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(title + " text", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void unseenRecentNotificationsShowOneDialogEachNewestFirst() throws Exception {
        // Of the four rows, the two unseen ones aged 2 hours and 1 minute are due; the 15-day-old
        // row and the row already displayed are not, so exactly two dialogs appear, newest first.
        db().insert("notifications", null, notification("Exam dates", 7200, 0));
        db().insert("notifications", null, notification("Old news", 15 * 86400, 0));
        db().insert("notifications", null, notification("Seen", 60, 1));
        db().insert("notifications", null, notification("Holiday", 60, 0));
        LoginTest.lessons();
        // Holiday, one minute old, comes first, and confirming it brings up Exam dates.
        dialogTitled("Holiday").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog last = dialogTitled("Exam dates");
        last.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each confirmed dialog marks its row, which with the row seeded as seen makes three.
        waitUntil("both marked displayed", () -> count("SELECT * FROM notifications WHERE displayed=1") == 3);
        assertTrue(ShadowDialog.getLatestDialog() == last && !last.isShowing());

        // The next start shows none
        host();
        // After host resets the process state, a new start is expected to find no due
        // notifications and to show no dialog.
        launch(StartupActivity.class);
        LessonsActivity again = next(LessonsActivity.class);
        waitUntil("the notifications", () -> again.notifications != null);
        assertEquals(0, again.notifications.length);
        assertFalse(last.isShowing());
    }

    @Test
    public void pullToRefreshLogsInAgainAndShowsTheNewLessons() throws Exception {
        LessonsActivity lessons = LoginTest.lessons();
        // The refresh listener is read from the private mListener field so that onRefresh can be
        // called the way a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresher = (SwipeRefreshLayout.OnRefreshListener) listener.get(lessons.swipeRefresh);

        Path users = lms.data.resolve("users.txt");
        String before = new String(Files.readAllBytes(users));
        // The test user's line is changed from lessons 1,2 to lesson 3 for the refresh, and
        // finally restores it so that later tests see the original.
        Files.write(users, before.replace("amira|sunrise-2026|1,2", "amira|sunrise-2026|3").getBytes());
        try {
            lessons.swipeRefresh.setRefreshing(true);
            refresher.onRefresh();
            // Done once the spinner has stopped and the list shows only lesson 3 with its two
            // controls.
            waitUntil("the new lessons", () -> !lessons.swipeRefresh.isRefreshing()
                    && texts(lessons.lessonList).equals("[Lesson 3: The market][Audio][Video]"));
        } finally {
            Files.write(users, before.getBytes());
        }

        // With a login pending, no login starts and the spinner stops
        LessonsActivity.session.pendingResult.listeners.add(value -> { });
        // A no-op listener on the pending result makes a login look in progress, so the refresh
        // returns at once and the spinner is already off without any waiting.
        lessons.swipeRefresh.setRefreshing(true);
        refresher.onRefresh();
        assertFalse(lessons.swipeRefresh.isRefreshing());
    }

    @Test
    public void menuOpensDownloadsAndSettingsAndBackReturns() throws Exception {
        LessonsActivity lessons = LoginTest.lessons();
        shadowOf(lessons).clickMenuItem(R.id.lesson_menu_downloads);
        // Opening Downloads slides right-to-left; leaving Downloads with back and Settings with up
        // both slide left-to-right.
        assertEquals(R.anim.slide_rtl_in, shadowOf(lessons).getPendingTransitionEnterAnimationResourceId());
        DownloadsActivity downloads = next(DownloadsActivity.class);
        assertEquals("Downloads", downloads.getSupportActionBar().getTitle());
        // Back navigates up to the lessons (the system's part: under Robolectric nothing finishes)
        downloads.onBackPressed();
        assertEquals(R.anim.slide_ltr_in, shadowOf(downloads).getPendingTransitionEnterAnimationResourceId());

        shadowOf(lessons).clickMenuItem(R.id.lesson_menu_settings);
        SettingsActivity settings = next(SettingsActivity.class);
        assertEquals("Settings", settings.getSupportActionBar().getTitle());
        // The up arrow takes the same path as back.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertEquals(R.anim.slide_ltr_in, shadowOf(settings).getPendingTransitionEnterAnimationResourceId());
    }
}
