package com.solnoro.jdqelms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import app.downloads.AsyncResult;
import app.downloads.DownloadRepository;
import app.downloads.DownloadStore;
import app.downloads.FileItem;
import app.downloads.LoadNotificationsTask;
import app.downloads.LoginSession;
import app.downloads.Notification2;
import app.lessons.ConfirmClickListener;
import app.lessons.LessonAdapter;
import app.lessons.LessonsLoadedCallback;
import app.lessons.OpenLessonCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists lessons parsed from the login response; the user is sent to login first when no session is
 * active.
 */
public class LessonsActivity extends AppCompatActivity {


    /**
     * Does nothing until the notifications have loaded, or when index is past its end.
     */
    public static void showNotificationDialog(LessonsActivity activity, int index) {
        if (activity.notifications != null
                && index < activity.notifications.length) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(
                    activity.notifications[index].title);
            builder.setMessage(
                    activity.notifications[index].description);
            ConfirmClickListener listener =
                    new ConfirmClickListener(activity, index);
            builder.setPositiveButton("Ok", listener);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public SharedPreferences prefs;
    public ListView lessonList;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefresh;
    public Toolbar toolbar;

    // All our lessons
    public FileItem[] lessons;

    // Unseen notifications, newest first
    public Notification2[] notifications;

    // True when lessons loaded first time
    public boolean lessonsLoaded;

    // Shared login session
    public static LoginSession session = LoginSession.sharedInstance;

    // The responsible composite for data
    public DownloadRepository dataManager;

    // Stores the notifications that push messages bring
    public DownloadStore notificationStore;

    // The adapter of lesson list
    public LessonAdapter lessonAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the main layout
        setContentView(R.layout.activity_lessons);

        lessonList = (ListView) findViewById(R.id.lessona_list);
        progressBar = (ProgressBar) findViewById(R.id.lessona_progress);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.lessona_swiperefresh);
        toolbar = (Toolbar) findViewById(R.id.lessonsa_toolbar);


        // The toolbar must be installed before onCreateOptionsMenu inflates menu_toolbar into it.
        getDelegate().setSupportActionBar(toolbar);

        // Get share preference
        prefs = getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE);

        // Create a download group
        dataManager = new DownloadRepository(this, this);

        // Create notification store
        notificationStore = new DownloadStore(this);

        // No lessons is loaded yet
        lessonsLoaded = false;

        // No notification is loaded yet
        notifications = null;

        // Set refresher for swipe features
        swipeRefresh.setOnRefreshListener(new Refresher(this));

        // Check if not login...
        if (!session.isSuccessful()) {
            // ... then try to login
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK makes LoginActivity replace the whole task, so back cannot
            // return to this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // A null result means the cached login is unusable; otherwise the list stays hidden
            // until the callback runs.
            AsyncResult<LoginSession> result = session.loginFromCache(prefs);
            if (result != null) {
                // Show progress bar until result comes
                progressBar.setVisibility(View.VISIBLE);
                swipeRefresh.setVisibility(View.GONE);

                // Schedule action on that login
                result.observe(new OpenLessonCallback(this, intent));
            } else {
                // Invalid cache, switch to login activity
                startActivity(intent);
            }
        } else {
            // Manually load the lessons
            loadLessons();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the database and listener created in onCreate.
        dataManager.db.close();
        dataManager.liveRecords.removeObserver(dataManager.recordsObserver);
        super.onDestroy();
    }

    public final void loadLessons(){

        // Set before parsing, so it is true even when the JSON is missing or rejected; the menu
        // checks only this flag.
        lessonsLoaded = true;
        // Stays null, and the adapter gets null, unless every entry parses.
        lessons = null;
        if (session.isSuccessful()
                && session.response.has("lessons")) {
            JSONArray files = session.response.optJSONArray("lessons");
            if (files != null) {
                // All or nothing: the first null or incomplete entry stops the loop with i below
                // length. Example: with 5 entries where the third lacks videoSize, the loop stops
                // at i = 2 and lessons stays null. An empty array leaves i = 0 = length, so
                // lessons becomes an empty array.
                FileItem[] items = new FileItem[files.length()];
                int i = 0;
                for (; i < files.length(); ++i) {
                    JSONObject item = files.optJSONObject(i);
                    if (item == null) break;
                    FileItem newItem = null;
                    // All five keys must be present; a size that is not a number becomes 0 through
                    // optLong's default.
                    if (item.has("name") &&
                            item.has("audioAddress")
                            && item.has("videoAddress")
                            && item.has("videoSize") &&
                            item.has("audioSize")) {
                        // Store all information about a file
                        String title = item.optString("name");
                        String audioLocation =
                                item.optString("audioAddress");
                        String videoLocation =
                                item.optString("videoAddress");
                        long audioSize = item.optLong("audioSize");
                        long videoSize = item.optLong("videoSize");

                        // Create file item
                        newItem = new FileItem(title, audioLocation,
                                videoLocation, audioSize, videoSize);
                    }
                    if (newItem == null) break;
                    items[i] = newItem;
                }
                if (i == files.length()) {
                    lessons = items;
                }
            }
        }

        // Use the specialized adapter for lesson display
        lessonAdapter = new LessonAdapter(this, lessons, dataManager);
        lessonList.setAdapter(lessonAdapter);

        // Load the notification infos
        AsyncResult notificationsResult = new AsyncResult<>();
        // Infos arrive asynchronously; until the callback runs, notifications keeps its old value,
        // and showNotificationDialog ignores a null value.
        notificationsResult.execute(new LoadNotificationsTask(notificationStore));
        notificationsResult.observe(new LessonsLoadedCallback(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu choices are ignored until loadLessons has run and the session is valid.
        if (lessonsLoaded && session.isSuccessful()) {
            Intent intent = null;
            switch (item.getItemId()) {
                case R.id.lesson_menu_downloads:
                    intent = new Intent(this, DownloadsActivity.class);
                    break;

                case R.id.lesson_menu_settings:
                    intent = new Intent(this, SettingsActivity.class);
                    break;

            }

            if (intent != null) {
                startActivity(intent);
                // DownloadsActivity reverses this slide with a left-to-right one on back.
                overridePendingTransition(R.anim.slide_rtl_in, R.anim.slide_rtl_out);
            }
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Update old item if any
        if (lessonAdapter != null) {
            // Refreshing can move the list, so the scroll offset is saved and put back.
            int scrollY = lessonList.getScrollY();
            lessonAdapter.notifyDataSetChanged();
            lessonList.setScrollY(scrollY);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }


}
