package com.solnoro.jdqelms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import app.downloads.DownloadRepository;
import app.lessons.DownloadAdapter;

public class DownloadsActivity extends AppCompatActivity {

    // The adapter that provides view for this list
    public DownloadAdapter adapter;

    // A list view to see total downloads
    public ListView listView;

    // Reference to the data source of the downloads
    public DownloadRepository manager;

    // Reference to the action bar of the activity
    public ActionBar actionBar;

    @Override
    public void onBackPressed() {
        // With CLEAR_TOP, navigateUpTo returns to the existing LessonsActivity and drops
        // everything above it instead of stacking a new copy.
        Intent intent = new Intent(this, LessonsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        navigateUpTo(intent);
        // Left-to-right slide reverses the right-to-left slide LessonsActivity uses when it opens
        // this screen.
        overridePendingTransition(R.anim.slide_ltr_in, R.anim.slide_ltr_out);
    }

    @Override
    public void onDestroy() {
        // Releases the database and listener created in onCreate; onCreate always sets manager
        // before this can run.
        manager.db.close();
        manager.liveRecords.removeObserver(manager.recordsObserver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the main layout
        setContentView(R.layout.activity_downloads);

        // Set the title
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Downloads");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Find the list view from layout
        listView = (ListView) findViewById(R.id.downloads_list);

        // Create manager
        manager = new DownloadRepository(this, this);

        // Create adapter using that manager
        adapter = new DownloadAdapter(this, manager);

        // Attach adapter with list view
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so this screen shows no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves exactly like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart also runs when returning from another screen, so the list is refreshed to show
        // download changes made meanwhile.
        if (adapter != null) {
            // Refreshing can move the list, so the scroll offset is saved and put back afterwards.
            int scrollY = listView.getScrollY();
            adapter.notifyDataSetChanged();
            listView.setScrollY(scrollY);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
