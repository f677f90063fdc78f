/*
 * Checks the path of a pushed message from the messaging service to the lessons screen. Messages
 * whose data carry purpose notification are saved as undisplayed rows and posted as system
 * notifications, and other messages are dropped. Opening the lessons screen then brings up one
 * alert per saved row, and confirming each should clear the posted notifications.
 */
package com.solnoro.jdqelms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.solnoro.jdqelms.back.JDQMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

public class MessagingTest extends AppHost {
    /**
     * Builds a data-only message with purpose notification, the shape the service stores; title
     * and description go in as separate data keys.
     */
    static RemoteMessage message(String title, String description) {
        return new RemoteMessage.Builder("jdq@fcm.googleapis.com").addData("purpose", "notification")
                .addData("title", title).addData("description", description).build();
    }

    @Test
    public void pushedNotificationsAreStoredShownAndDismissedByTheirDialogs() throws Exception {
        // The host's part: Firebase delivers the messages to the service
        JDQMessagingService service = Robolectric.buildService(JDQMessagingService.class).create().get();
        service.onMessageReceived(message("Exam dates", "Monday 9:00"));
        service.onMessageReceived(message("Holiday", "No classes on Friday"));
        // Neither this empty message nor the next one, which lacks a purpose, may be stored or
        // posted, so both counts below stay at two.
        service.onMessageReceived(new RemoteMessage.Builder("jdq@fcm.googleapis.com").build());
        service.onMessageReceived(new RemoteMessage.Builder("jdq@fcm.googleapis.com").addData("title", "No purpose").build());

        assertEquals(2, LessonsTest.count("SELECT * FROM notifications WHERE displayed=0"));
        ShadowNotificationManager notifications = shadowOf(
                RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        assertEquals(2, notifications.size());
        // Notification ids follow arrival order, so id 1 is the first message and id 2 the second.
        Notification first = notifications.getNotification(1);
        assertEquals("jdq_channel", first.getChannelId());
        assertEquals("Exam dates", shadowOf(first).getContentTitle());
        assertEquals("Monday 9:00", shadowOf(first).getContentText());
        assertEquals("Holiday", shadowOf(notifications.getNotification(2)).getContentTitle());
        assertEquals(StartupActivity.class.getName(),
                shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());

        // The lessons screen shows each one; its Ok cancels the system notification
        LoginTest.lessons();
        Dialog previous = null;
        for (int i = 0; i < 2; i++) {
            // The lambda needs an effectively final copy; waiting for a dialog other than the one
            // just confirmed keeps the second pass from matching the first alert.
            Dialog shown = previous;
            waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog().isShowing());
            previous = ShadowDialog.getLatestDialog();
            ((AlertDialog) previous).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        waitUntil("the notifications cancelled", () -> notifications.size() == 0);
    }
}
