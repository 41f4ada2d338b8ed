package org.talsano.avogbanna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class LvdgMessagingTest extends BridgeRun {

    private final NotificationManager manager = context.getSystemService(NotificationManager.class);
    private ShadowNotificationManager notifications;
    private LvdgMessagingService messaging;

    @Before
    public void startMessaging() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = shadowOf(manager);
        messaging = Robolectric.buildService(LvdgMessagingService.class).create().get();
    }

    /** A message as Firebase hands it on: the extras of its intent. */
    private static RemoteMessage message(String... pairs) {
        Bundle extras = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) extras.putString(pairs[i], pairs[i + 1]);
        return new RemoteMessage(extras);
    }

    private void screenOff() {
        shadowOf(context.getSystemService(PowerManager.class)).turnScreenOn(false);
    }

    private Notification shown() {
        assertEquals(1, notifications.size());
        return notifications.getAllNotifications().get(0);
    }

    @Test
    public void announcementShowsANativeNotification() {
        screenOff();
        messaging.onMessageReceived(message("google.message_id", "m1", "google.sent_time", "1700000000000",
            "type", "announce", "title", "  Culte\u0007 de dimanche ", "body", "Ligne 1\nLigne 2\t!"));
        Notification notification = shown();
        assertEquals("annonces_v2", notification.getChannelId());
        assertEquals("Culte de dimanche", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ligne 1\nLigne 2!", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1700000000000L, notification.when);
        assertNotNull(notification.getLargeIcon());
        NotificationChannel channel = manager.getNotificationChannel("annonces_v2");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals("Annonces et nouvelles prédications", channel.getName());

        messaging.onMessageReceived(message("google.message_id", "m2", "messageId", "m1", "type", "announce", "body", "Autre"));
        assertEquals(context.getString(R.string.app_name), shown().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void announcementTextIsCutAndEmptyOrBlockedOnesAreDropped() {
        screenOff();
        String longText = "x".repeat(300);
        messaging.onMessageReceived(message("type", "announce", "title", longText, "body", longText));
        assertEquals(60, shown().extras.getString(Notification.EXTRA_TITLE).length());
        assertEquals(180, shown().extras.getString(Notification.EXTRA_TEXT).length());
        manager.cancelAll();
        messaging.onMessageReceived(message("type", "announce", "title", " \u0001", "body", ""));
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        messaging.onMessageReceived(message("type", "announce", "title", "Titre"));
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications.setNotificationsEnabled(false);
        messaging.onMessageReceived(message("type", "announce", "title", "Titre"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void appCountsAsNotInUseWhenLockedOrInTheBackground() {
        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        messaging.onMessageReceived(message("type", "announce", "title", "Verrouillé"));
        assertEquals(1, notifications.size());
        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        ActivityManager.RunningAppProcessInfo visible = new ActivityManager.RunningAppProcessInfo();
        visible.pid = Process.myPid();
        visible.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of(visible));
        messaging.onMessageReceived(message("type", "announce", "title", "Visible"));
        assertEquals(2, notifications.size());
    }

    @Test
    public void tapOpensTheAppAndReachesThePage() throws Exception {
        String listener = listen("PushNotifications", "pushNotificationActionPerformed");
        screenOff();
        messaging.onMessageReceived(message("google.message_id", "m1", "type", "announce", "title", "Culte", "lien", "/culte"));
        shown().contentIntent.send();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        app.newIntent(opened);
        JSONObject event = received();
        assertEquals(listener, event.getString("callbackId"));
        JSONObject notification = event.getJSONObject("data").getJSONObject("notification");
        assertEquals("m1", notification.getString("id"));
        assertEquals("/culte", notification.getJSONObject("data").getString("lien"));
    }

    @Test
    public void tapExtrasExamineAtMostTwelveEntries() {
        screenOff();
        List<String> pairs = new ArrayList<>(List.of("type", "announce", "title", "Culte"));
        for (int i = 0; i < 14; i++) pairs.addAll(List.of("k" + i, "v"));
        messaging.onMessageReceived(message(pairs.toArray(new String[0])));
        Intent tap = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(1 + 12, tap.getExtras().size());
    }

    @Test
    public void otherMessagesGoOnToThePushPlugin() throws Exception {
        String listener = listen("PushNotifications", "pushNotificationReceived");
        messaging.onMessageReceived(message("google.message_id", "a", "type", "announce", "title", "En cours d'utilisation"));
        assertEquals("a", received().getJSONObject("data").getString("id"));
        screenOff();
        messaging.onMessageReceived(message("google.message_id", "b", "type", "news", "title", "Autre type"));
        assertEquals("b", received().getJSONObject("data").getString("id"));
        messaging.onMessageReceived(message("google.message_id", "c", "type", "announce", "gcm.n.e", "1", "gcm.n.title", "Notification"));
        JSONObject event = received();
        assertEquals(listener, event.getString("callbackId"));
        assertEquals("Notification", event.getJSONObject("data").getString("title"));
        assertEquals(0, notifications.size());
    }
}
