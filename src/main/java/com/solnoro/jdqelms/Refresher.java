/*
 * Handles a pull-to-refresh on the lessons screen by logging the shared session in again with its
 * stored user name and password and the activity's preferences. The result is passed to a
 * RefreshCallback.
 */
package com.solnoro.jdqelms;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.downloads.AsyncResult;
import app.downloads.LoginSession;
import app.lessons.RefreshCallback;

public class Refresher implements SwipeRefreshLayout.OnRefreshListener {
    public final LessonsActivity activity;

    public Refresher(LessonsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        // Log in again with the session's credentials; null means a login is already pending
        LoginSession session = LessonsActivity.session;
        AsyncResult<LoginSession> result = session.login(session.userName, session.password, activity.prefs);
        if (result != null) {
            result.observe(new RefreshCallback(this));
        } else {
            // No callback is registered on this path, so the refresh indicator has to be stopped
            // here.
            activity.swipeRefresh.setRefreshing(false);
        }
    }
}
