/*
 * Turns an intent's "message" JSON into a system notification. onHandleIntent parses notifyType
 * from the JSON into a field and, when the intent has extras, calls showNotification.
 * showNotification creates the three channels and then builds a follow, an SMS confirmation or a
 * chat message notification. "LIKE" and "FAV" have no branch of their own and are shown as chat
 * messages. notifyType persists on the service instance, so an intent whose JSON fails to set it
 * reuses an earlier intent's value.
 */
package com.pelderio.main;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelderio.fragment.MessageConversationActivity;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Older push path that reads the "message" extra as JSON and posts a notification on the same
 * channels as FcmFirebaseMessagingService. Intents are handled one at a time on the IntentService
 * worker thread.
 */
public class GcmIntentService extends IntentService {

    /**
     * Equal to FcmFirebaseMessagingService.NOTIFICATION_ID, so follow and message notifications
     * from either path replace one another.
     */
    public static final int NOTIFICATION_ID = 5656546;
    private NotificationManager notificationManager;
    public static final String TAG = "GCM Demo";
    /**
     * Set in onHandleIntent and read by showNotification for the same intent; it is never reset
     * between intents.
     */
    String notifyType;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    private void showNotification(String msgString) {
        PendingIntent intent;

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // All three channels are created before branching, so whichever branch runs finds its
        // channel; creating an existing one again does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (String channel : new String[] {"Follow", "SMS", "Message"}) {
                notificationManager.createNotificationChannel(
                        new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        if (notifyType.equals("Following")) {
            Intent notificationIntent = new Intent(this, FollowersActivity.class);
            // SINGLE_TOP hands the intent to a FollowersActivity already on top through
            // onNewIntent instead of starting another. CLEAR_TOP first removes activities above an
            // existing one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra("message", msgString);
            String fmusername = "";

            try {
                fmusername = new JSONObject(msgString).getString("fmusername");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            // Android 12 and later require a mutability flag on every PendingIntent. With request
            // code 0 and FLAG_UPDATE_CURRENT, a later notification for the same activity rewrites
            // the extras of the earlier PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // BigTextStyle shows the whole sentence when the notification is expanded;
            // setContentText gives the collapsed line.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Follow")
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.ic_launcher))
                    .setContentTitle("Voxly Notification")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(fmusername+ " has started following you"))
                    .setPriority(5)
                    .setContentText(fmusername+ "  has started following you")
                    .setDefaults(-1)
                    .setContentIntent(intent)
                    .setAutoCancel(true);

            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        } else {
            if (notifyType.equals("SMS")) {
                Intent notificationIntent = new Intent(this, SMSConfirmationActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.putExtra("message", msgString);
                notificationIntent.putExtra("mob", "");
                notificationIntent.putExtra("c_name", "");
                notificationIntent.putExtra("voiceMsg", "");
                String fmusername = "";
                try {
                    // Only c_name becomes the name in the text. fmusername and mob are read first
                    // just to check that they exist, so if either is missing the name stays empty.
                    // A missing voiceMsg comes after c_name and does not affect it.
                    JSONObject jsonObject = new JSONObject(msgString);
                    jsonObject.getString("fmusername");
                    jsonObject.getString("mob");
                    fmusername = jsonObject.getString("c_name");
                    jsonObject.getString("voiceMsg");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                Random rand = new Random();

                // each SMS confirmation gets its own notification id and PendingIntent request code
                int n = rand.nextInt(8999) + 1000;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    intent = PendingIntent.getActivity(this, n, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    intent = PendingIntent.getActivity(this, n, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "SMS")
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.ic_launcher))
                        .setContentTitle("Voxly Notification")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText("SMS confirmation for " + fmusername))
                        .setPriority(5)
                        .setContentText("SMS confirmation for " + fmusername)
                        .setDefaults(-1)
                        .setContentIntent(intent)
                        .setAutoCancel(true);
                // nextInt(8999) returns 0 to 8998, so n runs from 1000 to 9998. It never equals
                // NOTIFICATION_ID, and SMS notifications add up instead of replacing each other.
                notificationManager.notify(n, mBuilder.build());
            } else {
                // Every notifyType besides "Following" and "SMS", "LIKE" and "FAV" included, lands
                // here and opens the conversation screen.
                Intent notificationIntent = new Intent(this, MessageConversationActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.putExtra("message", msgString);
                String fmusername = "";
                try {
                    fmusername = new JSONObject(msgString).getString("fmusername");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Message")
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.ic_launcher))
                        .setContentTitle("Voxly Notification")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(fmusername + " has sent you a message"))
                        .setPriority(5)
                        .setContentText(fmusername + "  has sent you a message")
                        .setDefaults(-1)
                        .setContentIntent(intent)
                        .setAutoCancel(true);
                notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        // The whole payload arrives as one JSON string in this extra. It is parsed here and also
        // forwarded unchanged to the opened activity.
        String msgString = intent.getStringExtra("message");

        String valid = "";

        try {
            // valid is read before notifyType, so JSON without "valid" leaves notifyType at its
            // earlier value; the parsed number is not used.
            JSONObject jsonObject = new JSONObject(msgString);
            valid = jsonObject.getString("valid");
            notifyType = jsonObject.getString("notifyType");
            Log.i("notifyType", notifyType);
            if (valid != null) {
                int parsedInt = Integer.parseInt(valid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle

            Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
            // Post notification of received message.
            showNotification(msgString);
            Log.i(TAG, "Received: " + extras.toString());
        }
    }

}
