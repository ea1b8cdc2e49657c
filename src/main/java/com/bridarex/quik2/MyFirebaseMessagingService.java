/*
 * Receives Firebase Cloud Messaging callbacks and turns them into server registration and local
 * notifications. When a new token arrives and the user is logged in, it posts the token with the
 * app version, OS release and device model through OAuth2Reqester.postJSONObject, and saves the
 * token under "gcm" only if the server's error field is "0". Each incoming data message is routed
 * by its "type" value to one notification, and the type decides the target activity, title,
 * PendingIntent request code and notification id. The three static counters live as long as the
 * process, are shared by all calls, and only grow.
 */
package com.bridarex.quik2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Nothing in this class resets these counters, so each new message, comment or dm notification
     * shows a higher number until the process restarts.
     */
    static int message_count = 0;
    static int comment_count = 0;
    static int dm_count = 0;


    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken " + token);
        // The "prefs" file is the same one OAuth2Reqester reads access_token from and that logout
        // clears.
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);
        String access_token = prefs.getString("access_token", "");
        // An empty access token means nobody is logged in, so the token is neither sent nor saved
        // under "gcm".
        if(access_token.equals("")) {
            return;
        }

        // The requester takes its access token from prefs when it is constructed and appends it to
        // the POST parameters.
        OAuth2Reqester oauth = new OAuth2Reqester(getApplicationContext());
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // If the package lookup below fails, app_version stays empty and the empty string is still
        // sent.
        String app_version = "";
        String os_version = Build.VERSION.RELEASE;
		String model = Build.MODEL;

		try {
			app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		nameValuePairs.add(new BasicNameValuePair("task", "register"));
		nameValuePairs.add(new BasicNameValuePair("registration_id", token));
		nameValuePairs.add(new BasicNameValuePair("app_version", app_version));
		nameValuePairs.add(new BasicNameValuePair("os_version", os_version));
		nameValuePairs.add(new BasicNameValuePair("device_model", model));

		// This call blocks until the server replies, and it returns null on network or parse
		// failure.
		JSONObject returnJson = oauth.postJSONObject("https://api.service.example/v2/gcm.json", nameValuePairs);
        // optString gives "" for a missing key, so only an explicit "0" counts as success. On any
        // other reply the previously stored "gcm" value is kept.
        if (returnJson != null && "0".equals(returnJson.optString("error"))) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("gcm", token);
            // commit writes to disk synchronously before returning.
            editor.commit();
        }

    }

    /**
     * Only the data map drives the result. A missing "type" is null and falls to the final else
     * branch. A missing "msg" leaves the ticker and text empty.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        String msg = remoteMessage.getData().get("msg");
        String type = remoteMessage.getData().get("type");

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // NotificationChannel exists only from API 26. createChannel runs on every message, and
        // the platform allows re-registering an existing channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createChannel(nm);
        }




        // One timestamp is shared by whichever branch runs below.
        long when = System.currentTimeMillis();

        // Type routing as (target, request code, notify id): "message" goes to feed view (1, 1),
        // "comment" to feed view (2, 2), "dm" to the DM list (3, 3), "notice" to feed view (4, 4),
        // and anything else to the dashboard (0, 0).
        if("message".equals(type)) {
            message_count = message_count + 1;
            String threadId = remoteMessage.getData().get("thread_id");
            Intent intent = new Intent(this, FeedViewActivity.class);
            intent.putExtra("threadId", threadId);
            intent.putExtra("home", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // With a fixed request code and FLAG_UPDATE_CURRENT, each new message overwrites the
            // extras of the existing PendingIntent, so the notification opens the newest threadId.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel id must match the one registered in createChannel for the notification
            // to show on API 26 and later.
            Notification notification = new NotificationCompat.Builder(this, "Quik")
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setTicker(msg)
                            .setWhen(when)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setAutoCancel(true)
                            .setContentTitle(getString(R.string.noti_new_message))
                            .setContentText(msg)
                            .setNumber(message_count)
                            .setContentIntent(pendingIntent)
                            .setChannelId("Quik")
                            .build();
            // The fixed id 1 means a second message replaces the first notification. For example,
            // two messages give counts 1 and then 2, and only the "2" notification stays visible.
            nm.notify(1, notification);
        } else if("comment".equals(type)) {
            comment_count = comment_count + 1;
            String threadId = remoteMessage.getData().get("thread_id");
            Intent intent = new Intent(this, FeedViewActivity.class);
            intent.putExtra("threadId", threadId);
            intent.putExtra("home", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Request code 2 keeps this PendingIntent separate from the message one, even though
            // both target the same activity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(this, "Quik")
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setTicker(msg)
                            .setWhen(when)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setAutoCancel(true)
                            .setContentTitle(getString(R.string.noti_new_comment))
                            .setContentText(msg)
                            .setNumber(comment_count)
                            .setContentIntent(pendingIntent)
                            .setChannelId("Quik")
                            .build();
            nm.notify(2, notification);

        } else if("dm".equals(type)) {
            Log.d(TAG, "dm notification");
            dm_count = dm_count + 1;
            // A dm opens the DM list with the sender's member id and, unlike the feed branches,
            // sets no "home" extra.
            String memberId = remoteMessage.getData().get("member_id");
            Intent intent = new Intent(this, DMListActivity.class);
            intent.putExtra("memberId", memberId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(this, "Quik")
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setTicker(msg)
                            .setWhen(when)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setAutoCancel(true)
                            .setContentTitle(getString(R.string.noti_new_dm))
                            .setContentText(msg)
                            .setNumber(dm_count)
                            .setContentIntent(pendingIntent)
                            .setChannelId("Quik")
                            .build();
            nm.notify(3, notification);


        } else if("notice".equals(type)) {
            // Notices are not counted, so setNumber gets 0 below.
            String threadId = remoteMessage.getData().get("thread_id");
            Intent intent = new Intent(this, FeedViewActivity.class);
            intent.putExtra("threadId", threadId);
            intent.putExtra("home", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(this, "Quik")
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setTicker(msg)
                            .setWhen(when)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setAutoCancel(true)
                            .setContentTitle(getString(R.string.noti_new_notice))
                            .setContentText(msg)
                            .setNumber(0)
                            .setContentIntent(pendingIntent)
                            .setChannelId("Quik")
                            .build();
            nm.notify(4, notification);

        } else {
            // This is the fallback for unknown or missing types, with no extras.
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(this, "Quik")
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setTicker(msg)
                            .setWhen(when)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setAutoCancel(true)
                            .setContentTitle(getString(R.string.noti_normal))
                            .setContentText(msg)
                            .setNumber(0)
                            .setContentIntent(pendingIntent)
                            .setChannelId("Quik")
                            .build();
            nm.notify(0, notification);

        }


    }


 
    /**
     * The same string serves as both the channel id and its visible name, at default importance
     * with blue lights and vibration. It is only called on API 26 and later, because
     * NotificationChannel does not exist before that.
     */
    private void createChannel(NotificationManager nm) {
        String channelName = "Quik";
        String description = "Quik Notifications";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel =
                new NotificationChannel(channelName,
                    channelName,
                    importance);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        nm.createNotificationChannel(channel);
    }




}
