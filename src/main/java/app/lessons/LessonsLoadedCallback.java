package app.lessons;

import app.downloads.AsyncResult;
import app.downloads.Notification2;

import com.solnoro.jdqelms.LessonsActivity;

public class LessonsLoadedCallback implements AsyncResult.ResultListener<Notification2[]> {
    public final LessonsActivity activity;

    public LessonsLoadedCallback(LessonsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Notification2[] value) {
        activity.notifications = value;

        // Starts the notification dialog chain at the first entry; each confirmed one opens the next.
        LessonsActivity.showNotificationDialog(activity, 0);
    }
}
