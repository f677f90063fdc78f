package com.solnoro.jdqelms.back;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.downloads.DatabaseHelper;

import com.solnoro.jdqelms.R;
import com.solnoro.jdqelms.StartupActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Stores incoming "notification" data messages in the database and shows each one as a system
 * notification.
 */
public class JDQMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {

        // Messages without a data payload are ignored.
        if (message.getData().size() > 0) {
            // We got data in this notification
            Map<String, String> data = message.getData();

            // The type of notification are distinguished in the "purpose" data field
            if ("notification".equals(data.get("purpose"))) {//NON-NLS

                // This notification has to be displayed to the user - Standard data included in a notification
                String title = data.get("title");//NON-NLS
                String description = data.get("description");//NON-NLS

                // Insert this notification into the database
                SQLiteDatabase database = new DatabaseHelper(this).getWritableDatabase();

                // Seconds since the epoch, not milliseconds.
                final long timestamp = System.currentTimeMillis() / 1000;

                ContentValues record = new ContentValues();
                record.put("title", title);//NON-NLS
                record.put("description", description);//NON-NLS
                record.put("time", timestamp);//NON-NLS
                record.put("displayed", 0);//NON-NLS

                // The returned row id becomes the notification id below; a failed insert returns
                // -1.
                long pk = database.insert("notifications", null, record);//NON-NLS
                database.close();

                // Create an intent to open the Startup Activity when the notification is clicked
                Intent intent = new Intent(this, StartupActivity.class);//NON-NLS
                // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK
                // replaces any existing task, so the tap always starts fresh at StartupActivity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Request code 0 with no flags, so every notification shares this same
                // PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

                // Channels exist only from Android O. Creating a channel with an id that already
                // exists keeps the existing channel, so repeating this per message is harmless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Create a channel for this notification
                    CharSequence name = "Harbor Valley Institute";
                    String description_ = "This channel displays notifications and updates from Harbor Valley Institute";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    // This id must match the one passed to the builder below, or the notification
                    // has no channel on O and later.
                    NotificationChannel channel = new NotificationChannel("jdq_channel", name, importance);//NON-NLS
                    channel.setDescription(description_);

                    NotificationManager notificationManager = getSystemService(NotificationManager.class);
                    notificationManager.createNotificationChannel(channel);
                }

                // Build a displayable notification
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "jdq_channel");//NON-NLS
                builder.setContentTitle(title);
                builder.setContentText(description);
                builder.setSmallIcon(R.drawable.logo);
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                builder.setContentIntent(pendingIntent);
                // The notification is removed when tapped.
                builder.setAutoCancel(true);

                // Finally, display the notification
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                // The database row id serves as the notification id
                int notificationId = (int) pk;
                // Each stored row gets its own id, so notifications do not replace one another.
                // The long row id is narrowed to int.
                notificationManager.notify(null, notificationId, builder.build());
            }
        }
    }
}
