package app.lessons;

import app.downloads.AsyncResult;
import app.downloads.LoginSession;

import com.solnoro.jdqelms.LessonsActivity;

/**
 * Runs when a login refresh finishes: it stops the swipe spinner and reloads lessons. The session
 * value is not used.
 */
public class RefreshCallback implements AsyncResult.ResultListener<LoginSession> {
    public final LessonsActivity.Refresher owner;

    public RefreshCallback(LessonsActivity.Refresher owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(LoginSession value) {
        owner.activity.swipeRefresh.setRefreshing(false);
        owner.activity.loadLessons();
    }
}
