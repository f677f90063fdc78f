/*
 * Handles confirmation of one notification dialog: it dismisses that notification in the
 * background, then opens the dialog for the next index, so confirmations walk the activity's
 * notification list in order.
 */
package app.lessons;

import android.content.DialogInterface;

import app.downloads.AsyncResult;
import app.downloads.DismissNotificationTask;
import app.downloads.DownloadStore;

import com.solnoro.jdqelms.LessonsActivity;

/**
 * Confirm handler for the notification dialog at this position.
 */
public class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final LessonsActivity activity;
    public final int position;

    public ConfirmClickListener(LessonsActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
            DownloadStore store = activity.notificationStore;
            // The index is applied to the activity's notifications array as it stands when the
            // button is pressed, not when the listener was built.
            long id = activity.notifications[position].id;
            new AsyncResult<>().execute(new DismissNotificationTask(store, id));

            LessonsActivity.showNotificationDialog(activity, position + 1);
        }
}
