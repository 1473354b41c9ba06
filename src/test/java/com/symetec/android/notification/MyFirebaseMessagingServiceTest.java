/*
 * Sends MyFirebaseMessagingService a traffic-event data message and inspects the notification
 * posted under the event's id. The title and text follow the default locale, the large icon
 * follows the event type, and tapping opens MapActivity centred on the event. The default locale
 * is global to the JVM, so it is saved when the test is constructed and restored after each test.
 */
package com.symetec.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.firebase.messaging.RemoteMessage;
import com.synera.api.type.MapLocation;
import com.symetec.android.R;
import com.symetec.android.activity.MapActivity;
import com.symetec.android.activity.MapActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * Captured before any test changes it, so restoreLocale can put it back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Builds one message with both Thai and English titles and HTML descriptions, delivers it, and
     * returns the notification posted under the eid. The eid must parse as an int, because it is
     * also the notification id.
     */
    static Notification push(String eid, String type) {
        HashMap<String, String> data = new HashMap<>();
        data.put("eid", eid);
        data.put("latitude", "13.7563");
        data.put("longitude", "100.5018");
        data.put("type", type);
        data.put("title", "อุบัติเหตุ");
        data.put("title_en", "Accident");
        data.put("description", "<b>ชน</b>ท้าย");
        data.put("description_en", "<b>Rear-end</b> collision<br/>on Rama IV");
        data.put("start", "2026-12-18 08:00");
        data.put("images", "a.jpg,b.jpg");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("traffic@push").setData(data).build());
        return shadowOf(manager(service)).getNotification(Integer.parseInt(eid));
    }

    static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The large icon is a bitmap with no resource id, so icons are compared by their centre pixel
     * colour instead.
     */
    static int largeIconColour(Notification notification) {
        Context context = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bitmap icon = ((BitmapDrawable) notification.getLargeIcon().loadDrawable(context)).getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    /**
     * Gives the centre pixel of a drawable resource, for comparison with largeIconColour.
     */
    static int drawableColour(int drawable) {
        Context context = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bitmap bitmap = ((BitmapDrawable) context.getDrawable(drawable)).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void thaiDeviceGetsTheThaiEventWithTheIconOfItsType() {
        Locale.setDefault(new Locale("th", "TH"));
        Notification notification = push("501", "3");
        assertEquals("อุบัติเหตุ", notification.extras.getString(Notification.EXTRA_TITLE));
        // The plain text keeps the raw HTML, while the big text below has its tags removed.
        assertEquals("<b>ชน</b>ท้าย", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("ชนท้าย", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.ic_itic_noti, notification.getSmallIcon().getResId());
        // Posted on the channel with id "123456".
        assertEquals("123456", notification.getChannelId());
        // Type "3" gets the accident icon.
        assertEquals(drawableColour(R.drawable.icon_accident), largeIconColour(notification));
    }

    @Test
    public void englishDeviceGetsTheEnglishEventAndUnknownTypesTheMiscIcon() {
        Locale.setDefault(Locale.ENGLISH);
        Notification notification = push("502", "99");
        assertEquals("Accident", notification.extras.getString(Notification.EXTRA_TITLE));
        // Traced on the English description: the bold tags are dropped and the line break becomes
        // a space, giving "Rear-end collision on Rama IV".
        assertEquals("Rear-end collision on Rama IV", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Type "99" has no icon of its own and falls back to the misc icon.
        assertEquals(drawableColour(R.drawable.icon_misc), largeIconColour(notification));
    }

    @Test
    public void tappingTheNotificationCentresTheMapOnTheEventAndCancelsIt() {
        Notification notification = push("503", "6");
        PendingIntent tap = notification.contentIntent;
        // The last intent saved in the tap's PendingIntent is the one checked as the MapActivity
        // launch.
        Intent[] intents = shadowOf(tap).getSavedIntents();
        Intent target = intents[intents.length - 1];
        assertEquals(MapActivity.class.getName(), target.getComponent().getClassName());

        // Starting MapActivity with that intent should move the map to the event's longitude and
        // latitude.
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, target).setup().get();
        MapLocation centre = MapActivityTest.mapOf(activity).getLocation();
        // The check allows a difference of 1e-4 degrees.
        assertEquals(100.5018, centre.lon, 1e-4);
        assertEquals(13.7563, centre.lat, 1e-4);
        // Opening the event also removes its notification.
        assertNull(shadowOf(manager(activity)).getNotification(503));
    }
}
