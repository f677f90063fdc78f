package com.solnoro.jdqelms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DownloadsTest extends AppHost {
    /** Logs in, taps a control of the first lesson and opens Downloads from the menu. */
    static DownloadsActivity download(int control, int throttleMillis) throws Exception {
        LessonsActivity lessons = LoginTest.lessons();
        lms.throttleMillis = throttleMillis;
        // The lessons screen loads the download records in the background, so the tap waits until
        // they are present.
        waitUntil("the download records", () -> lessons.dataManager.records != null);
        lessons.lessonList.getChildAt(0).findViewById(control).performClick();
        // The tap has already queued the download; the menu then opens Downloads, and next builds
        // that started activity.
        shadowOf(lessons).clickMenuItem(R.id.lesson_menu_downloads);
        return next(DownloadsActivity.class);
    }

    static void assertDownloaded(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Sunrise/" + name);
        assertArrayEquals(Files.readAllBytes(lms.data.resolve("files/" + name)), Files.readAllBytes(file.toPath()));
    }

    /** The rows as the list shows them. */
    static String rows(DownloadsActivity downloads) {
        String rows = "";
        // Each row is rendered anew through getView and its visible texts are concatenated, e.g.
        // [greetings.mp3][0.01 MB] for a finished one.
        for (int i = 0; i < downloads.adapter.getCount(); i++) rows += texts(row(downloads, i));
        return rows;
    }

    static View row(DownloadsActivity downloads, int position) {
        return downloads.adapter.getView(position, null, downloads.listView);
    }

    static View button(DownloadsActivity downloads) {
        // The first row's control is used below to pause and to resume, and it shows the retry
        // icon after a failure.
        return row(downloads, 0).findViewById(R.id.dl_bt_neg);
    }

    @Test
    public void downloadRunsInTheBackgroundToTheStandInsBytes() throws Exception {
        DownloadsActivity downloads = download(R.id.lesson_audio, 0);
        waitUntil("the complete row", () -> rows(downloads).equals("[greetings.mp3][0.01 MB]"));
        assertDownloaded("greetings.mp3");
    }

    @Test
    public void pausedDownloadResumesFromTheBytesOnDisk() throws Exception {
        // A throttle of 100 keeps the transfer running long enough for a percentage row to appear
        // before the pause.
        DownloadsActivity downloads = download(R.id.lesson_video, 100);
        waitUntil("the running row", () -> rows(downloads).contains("% complete"));
        button(downloads).performClick();
        // Stopping mid-transfer is accepted whether the row ends up paused or failed.
        waitUntil("the paused row", () -> rows(downloads).matches(".*(paused|failed).*"));
        // Waits 300 ms, then lifts the throttle, so the resumed download has to continue from the
        // bytes already on disk to produce the complete file.
        Thread.sleep(300);
        lms.throttleMillis = 0;
        button(downloads).performClick();
        waitUntil("the complete row", () -> rows(downloads).matches("\\[greetings.mp4\\]\\[0.06 MB\\]"));
        assertDownloaded("greetings.mp4");
    }

    @Test
    public void serverIgnoringRangeReplacesThePartOnDisk() throws Exception {
        File part = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Sunrise/greetings.mp3");
        part.getParentFile().mkdirs();
        // A 100-byte part of zeros sits where the audio will be saved before any download starts.
        Files.write(part.toPath(), new byte[100]);
        LessonsActivity lessons = LoginTest.lessons();
        lms.ranges = false;
        try {
            waitUntil("the download records", () -> lessons.dataManager.records != null);
            lessons.lessonList.getChildAt(0).findViewById(R.id.lesson_audio).performClick();
            // No Downloads screen is opened here, so completion is read from the table as one row
            // with status 2.
            waitUntil("the complete row", () -> LessonsTest.count("SELECT * FROM downloads WHERE status=2") == 1);
            assertDownloaded("greetings.mp3");
        } finally {
            lms.ranges = true;
        }
    }

    @Test
    public void missingFileFailsAndOffersRetry() throws Exception {
        DownloadsActivity downloads = download(R.id.lesson_audio, 0);
        waitUntil("the first row", () -> rows(downloads).endsWith("[0.01 MB]"));
        downloads.manager.startDownload("http://lms.sunrise.example/files/missing.mp3");
        waitUntil("the failed row", () -> rows(downloads).startsWith("[missing.mp3][Download failed"));
        assertEquals(R.drawable.ic_retry, shadowOf(((android.widget.ImageView) button(downloads)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachStatusHasItsOwnRow() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "part.mp3");
        Files.write(file.toPath(), new byte[457]);
        // One row is seeded per status in descending order; the list is expected in ascending
        // status order, 0 to 9.
        int[] statuses = {9, 4, 3, 2, 1, 0};
        for (int i = 0; i < statuses.length; i++) {
            ContentValues row = new ContentValues();
            row.put("url", "http://lms.sunrise.example/files/s" + statuses[i] + ".mp3");
            row.put("file", file.getPath());
            row.put("status", statuses[i]);
            // All rows point at the same 457-byte file. With size 1000 the running row shows
            // 45.7%, and the complete row's 5242880 bytes (5 × 1048576) show as 5 MB.
            row.put("size", statuses[i] == 2 ? 5242880 : 1000);
            // A row just inserted has no uuid yet
            row.put("uuid", statuses[i] == 0 ? null : UUID.randomUUID().toString());
            row.put("time", 0);
            LessonsTest.db().insert("downloads", null, row);
        }
        DownloadsActivity downloads = launch(DownloadsActivity.class);
        waitUntil("the rows", () -> downloads.adapter.getCount() == 6);
        assertEquals("[s0.mp3][Download pending...]"
                + "[s1.mp3][45.7% complete - 0 MB total size]"
                + "[s2.mp3][5 MB]"
                + "[s3.mp3][Download failed due to network error.]"
                + "[s4.mp3][Download paused]"
                + "[s9.mp3][null]", rows(downloads));
        // Row 0 is the pending download, and its control is hidden.
        assertEquals(View.GONE, button(downloads).getVisibility());
        // Row 1, the running download, is expected to show progress 457, matching 457 of its 1000
        // bytes on disk.
        assertEquals(457, ((android.widget.ProgressBar) row(downloads, 1).findViewById(R.id.dl_progress)).getProgress());
    }
}
