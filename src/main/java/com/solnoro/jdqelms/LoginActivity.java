/*
 * Shows a username and password form. When the login button is clicked, it fades in a progress
 * bar, disables the inputs and asks the shared LoginSession to log in with the typed values and
 * the app preferences. Any non-null result is passed to a LoginResultHandler built on this
 * activity. A second button opens a sign-up web page, and back navigation calls
 * BackNavigation.onBack before finishing.
 */
package com.solnoro.jdqelms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import app.downloads.AsyncResult;
import app.downloads.LoginSession;
import app.lessons.LoginResultHandler;

public class LoginActivity extends AppCompatActivity {

    public Button loginButton;
    public TextInputEditText usernameField;
    public TextInputEditText passwordField;
    public ProgressBar progressBar;

    /**
     * Assigned in onCreate after the click listener is attached; the listener reads it only when
     * clicked, by which time it is set.
     */
    public SharedPreferences prefs;

    /**
     * Duration in milliseconds of the progress bar fade, read in onCreate from the platform's
     * short animation time.
     */
    public int animDuration;

    @Override
    public void onBackPressed() {
        BackNavigation.onBack();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the main layout
        setContentView(R.layout.activity_login);

        // Find button from layout
        loginButton = (Button) findViewById(R.id.login_button);
        usernameField = (TextInputEditText) findViewById(R.id.login_username);
        passwordField = (TextInputEditText) findViewById(R.id.login_password);
        progressBar = (ProgressBar) findViewById(R.id.login_progressBar);

        // Log in user when the login button is clicked
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Extract username and password
                String username = usernameField.getText().toString();
                // Both values are taken exactly as typed, with no trimming or empty check before
                // they are sent to login.
                String password = passwordField.getText().toString();

                // Fade in activity indicator
                progressBar.animate().alpha(1.0f).
                        setDuration(animDuration).setListener(null);

                // Disable all login fields
                usernameField.setEnabled(false);
                passwordField.setEnabled(false);
                loginButton.setEnabled(false);

                // Process login
                AsyncResult<LoginSession> result =
                        LoginSession.sharedInstance.login(username, password, prefs);

                // Route the result to desired directions
                if (result != null) {
                    // The qualified LoginActivity.this passes the activity rather than the
                    // anonymous click listener to the handler.
                    result.observe(new LoginResultHandler(LoginActivity.this));
                }
            }
        });

        // Use the app's shared preference file
        prefs = getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE);

        // Rerieve the standard duration
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Opens the portal sign-up page with an ACTION_VIEW intent, so the system picks the app
        // that handles the web address.
        findViewById(R.id.login_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri =
                        Uri.parse("http://portal.example/index.php?ctg=signup");
                Intent signUpPageIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(signUpPageIntent);
            }
        });
    }
}
