/*
 * Turns each incoming Firebase data message into a system notification about a traffic or map
 * event. First it clears the launcher badge count. Then it parses the message's string map into an
 * EventData. The notification shows the English or the default title and description depending on
 * the device language, and uses an icon picked by event type. Tapping it opens MapActivity with
 * the event as JSON. The event id is used as the notification id, so a later message for the same
 * event replaces the earlier notification.
 */
package com.symetec.android.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.synera.api.type.MapLocation;
import com.symetec.android.R;
import com.symetec.android.activity.MapActivity;
import com.symetec.android.data.EventData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.jsoup.Jsoup;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // If the badge cannot be removed, the error is only printed and the notification is
            // still shown.
            ShortcutBadger.removeCountOrThrow(this);
        } catch (ShortcutBadgeException e) {
            e.printStackTrace();
        }
        showNotification(remoteMessage.getData());
    }

    public void showNotification(Map<String, String> data) {
        Log.d("onMessageReceived", data.toString());
        EventData eventData = new EventData();
        // An absent or non-numeric eid, type, latitude or longitude throws here, and no
        // notification is shown for that message.
        eventData.eid = Integer.parseInt(data.get("eid"));
        eventData.coordinate = new MapLocation(Double.parseDouble(data.get("longitude")), Double.parseDouble(data.get("latitude")));
        eventData.type = Integer.parseInt(data.get("type"));
        eventData.title = data.get("title");
        eventData.title_en = data.get("title_en");
        eventData.description = data.get("description");
        eventData.description_en = data.get("description_en");
        eventData.start = data.get("start");
        eventData.stop = data.get("stop");
        eventData.contributor = data.get("contributor");
        eventData.icon = data.get("icon");
        eventData.images = new ArrayList<>();
        // The images value is a comma-separated list, so "a.jpg,b.jpg" becomes two entries; an
        // absent or empty value leaves the list empty.
        if (data.get("images") != null && !data.get("images").equals("")) {
            String[] images = data.get("images").split(",");
            Collections.addAll(eventData.images, images);
        }
        Log.d("eventData", new Gson().toJson(eventData));
        displayNotification(eventData);

    }

    void displayNotification(EventData eventData) {
        Log.i("Start", "notification");

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        String language = Locale.getDefault().getLanguage();
        // Only a language code of exactly "en" selects the English fields; every other locale uses
        // the default title and description.
        if (language.equals("en")) {
            mBuilder.setContentTitle(eventData.title_en);
            mBuilder.setContentText(eventData.description_en);
            // The description is treated as HTML: the expanded text is its parsed plain text,
            // while the collapsed line shows the raw string.
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(Jsoup.parse(eventData.description_en).text()));
        } else {
            mBuilder.setContentTitle(eventData.title);
            mBuilder.setContentText(eventData.description);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(Jsoup.parse(eventData.description).text()));
        }
        mBuilder.setSmallIcon(R.drawable.ic_itic_noti);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), getIconDrawableIDByType(eventData.type)));

        int notificationId = eventData.eid;
        Intent targetIntent = new Intent(this, MapActivity.class);
        // MapActivity reads these two extras to restore the event and to know which notification
        // was tapped.
        targetIntent.putExtra("NOTIFICATION_DATA", new Gson().toJson(eventData));
        targetIntent.putExtra("NOTIFICATION_ID", notificationId);
        // A unique action keeps this intent from matching an earlier one. Because the request code
        // is always 0 and FLAG_UPDATE_CURRENT is set, a matching intent would have its extras
        // overwritten, so an older notification would open the newer event.
        targetIntent.setAction("" + System.currentTimeMillis());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the parent activities declared for MapActivity, so pressing back from it goes to
        // its parent instead of leaving the app.
        stackBuilder.addParentStack(MapActivity.class);
        stackBuilder.addNextIntent(targetIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later need a channel; creating one with an id that already exists reuses
        // that channel rather than making a second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "123456";
            CharSequence name = "Channel human readable title";

            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(mChannel);
            mBuilder.setChannelId(id);
        }

        mBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Turns an event type code into a large-icon drawable; any code not listed, such as 4, 11 or
     * 17, falls back to the misc icon.
     */
    private int getIconDrawableIDByType(int type) {
        switch (type) {
            case 1:
                // carbreakdown
                return R.drawable.icon_carbreakdown;
            case 2:
                // construction
                return R.drawable.icon_construction;
            case 3:
                // accident
                return R.drawable.icon_accident;
            case 5:
                // rain
                return R.drawable.icon_rain;
            case 6:
                // flood
                return R.drawable.icon_flood;
            case 7:
                // crowd
                return R.drawable.icon_crowd;
            case 8:
                // information
                return R.drawable.icon_information;
            case 9:
                // checkpoint
                return R.drawable.icon_checkpoint;
            case 10:
                // trafficjam
                return R.drawable.icon_trafficjam;
            case 12:
                // warning
                return R.drawable.icon_warning;
            case 13:
                // event
                return R.drawable.icon_event;
            case 14:
                // sale
                return R.drawable.icon_sale;
            case 15:
                // fire
                return R.drawable.icon_fire;
            case 16:
                // complaint
                return R.drawable.icon_complaint;
            case 18:
                // detour
                return R.drawable.icon_diversion;
            case 19:
                // closure
                return R.drawable.icon_road_closed;
            default:
                // misc
                return R.drawable.icon_misc;
        }
    }

}
