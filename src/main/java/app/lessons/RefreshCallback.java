/*
 * Ends a pull-to-refresh once the login call returns: the spinner stops and lessons reload
 * whatever the session result.
 */
package app.lessons;

import app.downloads.AsyncResult;
import app.downloads.LoginSession;

import com.solnoro.jdqelms.Refresher;

public class RefreshCallback implements AsyncResult.ResultListener<LoginSession> {
    public final Refresher owner;

    public RefreshCallback(Refresher owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(LoginSession value) {
        owner.activity.swipeRefresh.setRefreshing(false);
        owner.activity.loadLessons();
    }
}
