package app.lessons;

import android.content.Intent;
import android.widget.Toast;

import app.downloads.AsyncResult;
import app.downloads.LoginSession;

import com.solnoro.jdqelms.LessonsActivity;
import com.solnoro.jdqelms.LoginActivity;

/**
 * Routes a finished login: success opens the lessons, failure gives the form back.
 */
public class LoginResultHandler implements AsyncResult.ResultListener<LoginSession> {
    public final LoginActivity activity;

    public LoginResultHandler(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(LoginSession value) {
        if (value.isSuccessful()) {
            activity.startActivity(new Intent(activity, LessonsActivity.class));
            activity.finish();
        } else {
            // Fade out activity indicator and enable the login fields again
            activity.progressBar.animate().alpha(0.0f).
                    setDuration(activity.animDuration).setListener(null);
            activity.usernameField.setEnabled(true);
            activity.passwordField.setEnabled(true);
            activity.loginButton.setEnabled(true);
            Toast.makeText(activity, "Login failed", Toast.LENGTH_SHORT).show();
        }
    }
}
