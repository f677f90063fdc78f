/*
 * Shows a titled settings screen whose back key and action-bar up arrow take the same path:
 * navigate up to the lessons screen, then play a left-to-right slide.
 */
package com.solnoro.jdqelms;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Settings screen opened from the lessons menu; back and up return to LessonsActivity.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Settings");
            // The up arrow's clicks arrive in onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, LessonsActivity.class);
        // CLEAR_TOP makes the navigation reuse a lessons activity already in the task and drop the
        // screens above it, rather than stack a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        navigateUpTo(intent);
        overridePendingTransition(R.anim.slide_ltr_in, R.anim.slide_ltr_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here; any other item falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
