/*
 * Receives push messages and new registration tokens, turning each data message into a system
 * notification and each token into a server registration. onMessageReceived logs the message,
 * enqueues a one-off FcmWorker run, stores the payload's "message" string in messageJson, parses
 * notifyType from it and passes the string to showNotification. showNotification then chooses the
 * target activity, channel and text by notifyType. notifyType and messageJson are fields, so on
 * the same service instance they keep the last values set until a later message replaces them.
 * onNewToken hands the token to handleRefreshedToken, which posts it with the stored user id from
 * a background thread.
 */
package com.pelderio.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelderio.fragment.MessageConversationActivity;
import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FcmFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Both are written by onMessageReceived and read later in the same call. Neither is ever
     * cleared, so a message that fails to set one reuses the value left by an earlier message.
     */
    String notifyType, messageJson;
    /**
     * Every type except SMS shares this id, so a new follow, like, favourite or message
     * notification replaces the one shown before it. GcmIntentService uses the same value, so
     * notifications from the two paths replace each other too.
     */
    public static final int NOTIFICATION_ID = 5656546;

    /**
     * Fetched again at the start of every showNotification call.
     */
    private NotificationManager notificationManager;

    /**
     * Each data message enqueues a new one-off run of FcmWorker, which only logs and reports
     * success; the notification is posted without waiting for it.
     */
    private void scheduleWorker() {
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(FcmWorker.class).build();
        WorkManager.getInstance().beginWith(workRequest).enqueue();
    }

    /**
     * Sends the token with the signed-in user's id to the server, on a background thread. Without
     * a stored login there is no one to send it for.
     */
    private void handleRefreshedToken(final String token) {
        final String userid = new SessionManager(this).getUserDetails().get(SessionManager.KEY_ID);
        if (userid == null) {
            return;
        }
        // The HTTP call blocks, so it runs on its own thread instead of the thread that delivered
        // the token.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("userid", userid));
                params.add(new BasicNameValuePair("token", token));
                // The reply is only logged; nothing here retries or keeps the token if the request
                // fails.
                JSONObject json = new JsonHttpClient().makeHttpRequest("https://app.example/webserviceAndroid/registerToken", "POST", params);
                Log.d("FirebaseMsgService", "Token sent: " + json);
            }
        }).start();
    }

    /**
     * Chooses one of five branches by notifyType, which the caller has checked is non-null:
     * "Following", "LIKE", "FAV", "SMS", and any other value as a chat message. Each branch reads
     * a name from the JSON for the text, leaving it empty if the key is missing. It then builds a
     * PendingIntent carrying the raw JSON as the "message" extra, makes sure the branch's channel
     * exists and posts the notification.
     */
    private void showNotification(String msgString) {
        PendingIntent intent;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notifyType.equals("Following")) {
            Intent notificationIntent = new Intent(this, FollowersActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("message", msgString);
            String fmusername = "";

            try {
                fmusername = new JSONObject(msgString).getString("fmusername");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            // From Android 12 a PendingIntent must state whether it is mutable; older releases
            // take the update flag alone. Request code 0 with FLAG_UPDATE_CURRENT reuses an
            // earlier PendingIntent for an equal intent and replaces its extras, so only the
            // latest JSON is delivered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Follow");
            mBuilder.setSmallIcon(R.drawable.ic_notification_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                    .setContentTitle("Voxly Notification")
                    .setContentText(fmusername + "  has started following you")
                    .setPriority(5)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(intent)
                    .setDefaults(-1);
            // From Android 8 a notification only appears on an existing channel, so the channel is
            // created before notify; creating one that already exists does not add a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel("Follow", "Follow", importance);
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        } else {
            // LIKE and FAV both open MainActivity with request code 0, so they resolve to the same
            // PendingIntent and carry whichever JSON was posted last.
            if (notifyType.equals("LIKE")) {
                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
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
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "LIKE");
                mBuilder.setSmallIcon(R.drawable.ic_notification_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                        .setContentTitle("Voxly Notification")
                        .setContentText(fmusername + " has liked a shoot by you.")
                        .setPriority(5)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(intent)
                        .setDefaults(-1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel channel = new NotificationChannel("LIKE", "LIKE", importance);
                    notificationManager.createNotificationChannel(channel);
                }
                notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            } else if (notifyType.equals("FAV")) {
                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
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
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "FAV");
                mBuilder.setSmallIcon(R.drawable.ic_notification_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                        .setContentTitle("Voxly Notification")
                        .setContentText(fmusername + " added a shoot to favourites.")
                        .setPriority(5)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(intent)
                        .setDefaults(-1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel channel = new NotificationChannel("FAV", "FAV", importance);
                    notificationManager.createNotificationChannel(channel);
                }
                notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            } else if (notifyType.equals("SMS")) {
                Intent notificationIntent = new Intent(this, SMSConfirmationActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.putExtra("message", msgString);
                // These extras are set empty; values under the same names exist only inside the
                // "message" JSON extra.
                notificationIntent.putExtra("mob", "");
                notificationIntent.putExtra("c_name", "");
                notificationIntent.putExtra("voiceMsg", "");
                String fmusername = "";
                try {
                    // Only c_name ends up in the text. fmusername and mob are read first just to
                    // check that they exist, so if either is missing the JSONException skips
                    // c_name and the text ends with an empty name. voiceMsg is read after c_name,
                    // so its absence leaves the name in place.
                    JSONObject jsonObject = new JSONObject(msgString);
                    jsonObject.getString("fmusername");
                    jsonObject.getString("mob");
                    fmusername = jsonObject.getString("c_name");
                    jsonObject.getString("voiceMsg");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                // each SMS confirmation gets its own notification id and PendingIntent request code
                int n = new Random().nextInt(8999) + 1000;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    intent = PendingIntent.getActivity(this, n, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    intent = PendingIntent.getActivity(this, n, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "SMS");
                mBuilder.setSmallIcon(R.drawable.ic_notification_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                        .setContentTitle("Voxly Notification")
                        .setContentText("SMS confirmation for " + fmusername)
                        .setPriority(5)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(intent)
                        .setDefaults(-1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel channel = new NotificationChannel("SMS", "SMS", importance);
                    notificationManager.createNotificationChannel(channel);
                }
                // nextInt(8999) returns 0 to 8998, so n runs from 1000 to 9998. It never equals
                // NOTIFICATION_ID, and SMS notifications add up instead of replacing each other.
                notificationManager.notify(n, mBuilder.build());
            } else {
                // Any notifyType not matched above, including an unknown one, opens the
                // conversation screen on the "Message" channel.
                Intent notificationIntent = new Intent(this, MessageConversationActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing conversation activity in the task
                // and hands it the new intent, instead of stacking another one.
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
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Message");
                mBuilder.setSmallIcon(R.drawable.ic_notification_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                        .setContentTitle("Voxly Notification")
                        .setContentText(fmusername + " has sent you a message")
                        .setPriority(5)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(intent)
                        .setDefaults(-1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel channel = new NotificationChannel("Message", "Message", importance);
                    notificationManager.createNotificationChannel(channel);
                }
                // A local copy of the field; it is the same manager that created the channel
                // above.
                NotificationManager notificationManager = this.notificationManager;

                Notification notification = mBuilder.build();
                notificationManager.notify(NOTIFICATION_ID, notification);

            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("FirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Only data payloads are used. A notification-only payload is just logged, and messageJson
        // keeps its earlier value.
        if (remoteMessage.getData().size() > 0) {
            Log.d("FirebaseMsgService", "Message data payload: " + remoteMessage.getData());
            scheduleWorker();


            Map<String, String> _NotificationDetails = remoteMessage.getData();
            Log.d("FirebaseMsgService", "Message Notification Details: " + _NotificationDetails);
            // Map.get returns null when the data has no "message" key; the parse below then throws
            // NullPointerException, which is caught.
            messageJson = _NotificationDetails.get("message");
            Log.d("FirebaseMsgService", "messageJson:------------ " + messageJson);

        }

        if (remoteMessage.getNotification() != null) {
            Log.d("FirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        String messageString = messageJson;
        Log.d("FirebaseMsgService", "Message Notification String: " + messageString);
        String valid = "";

        try {
            // valid is read first, so a payload without it throws before notifyType is read, and
            // the previous notifyType stays. valid is only parsed as a number; the result is not
            // used further.
            JSONObject jsonObject = new JSONObject(messageJson);
            valid = jsonObject.getString("valid");
            notifyType = jsonObject.getString("notifyType");
            Log.d("notifyType------------", notifyType);
            if (valid != null) {
                int parsedInt = Integer.parseInt(valid);
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        // A push with no data or no notifyType, before any that had one, shows nothing.
        if (notifyType != null) showNotification(messageString);
    }

    @Override
    public void onNewToken(String token) {
        Log.d("FirebaseMsgService", "Refreshed token: " + token);
        handleRefreshedToken(token);
    }
}
