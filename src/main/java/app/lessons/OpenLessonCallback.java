/*
 * Reacts to a finished login attempt by hiding the loading bar and showing the refreshable lesson
 * area. It then loads lessons if the activity's shared session succeeded, or otherwise starts the
 * supplied intent.
 */
package app.lessons;

import android.content.Intent;
import android.view.View;

import app.downloads.AsyncResult;
import app.downloads.LoginSession;

import com.solnoro.jdqelms.LessonsActivity;

public class OpenLessonCallback implements AsyncResult.ResultListener<LoginSession> {
    public final LessonsActivity activity;
    public final Intent intent;

    public OpenLessonCallback(LessonsActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onSuccess(LoginSession value) {
        activity.progressBar.setVisibility(View.GONE);
        activity.swipeRefresh.setVisibility(View.VISIBLE);

        // Reads the static session on the activity rather than the value passed in.
        if (LessonsActivity.session.isSuccessful()) activity.loadLessons();
        else activity.startActivity(intent);
    }
}
