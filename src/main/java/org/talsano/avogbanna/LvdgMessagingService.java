/*
 * Intercepts push messages so that data-only announcements arriving while the app is not in active
 * use are shown as native notifications. All other messages go to the base push plugin's handling.
 * onMessageReceived decides the route, show cleans the text, checks permissions and builds the
 * notification, and tapIntent carries the message data into the launched activity. The
 * high-importance channel is created lazily before the first native notification.
 */
package org.talsano.avogbanna;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

/**
 * Affiche nativement les annonces reçues lorsque l'application n'est pas
 * utilisée ; les autres messages suivent le traitement du plugin de base.
 */
public class LvdgMessagingService extends MessagingService {

    /**
     * Changing this ID makes ensureChannel create a new channel with fresh settings rather than
     * modify the existing one.
     */
    static final String CHANNEL_ID = "annonces_v2";
    private static final String CHANNEL_NAME = "Annonces et nouvelles prédications";
    private static final String CHANNEL_DESCRIPTION = "Les nouvelles prédications et les annonces de l’église";
    private static final String TYPE_ANNOUNCE = "announce";
    /**
     * Limits after cleaning: 60 characters for the title, 180 for the body, and at most 12 data
     * entries examined for launch extras.
     */
    private static final int MAX_TITLE = 60;
    private static final int MAX_BODY = 180;
    private static final int MAX_EXTRAS = 12;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Any exception is swallowed, so a malformed message is dropped without crashing the
        // service.
        try {
            Map<String, String> data = message.getData();
            // Annonce de données seules, application non utilisée : notification native.
            // Sinon, traitement par le plugin de base.
            if (TYPE_ANNOUNCE.equals(data.get("type"))
                    && message.getNotification() == null && !isAppInUse()) {
                show(message, data);
                return;
            }
            super.onMessageReceived(message);
        } catch (Throwable ignored) {
        }
    }

    /** Vrai si l'écran est allumé, déverrouillé et l'application au premier plan. */
    private boolean isAppInUse() {
        try {
            PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A screen that is off counts as not in use. A null PowerManager or KeyguardManager
            // skips that check instead of failing it.
            if (power != null && !power.isInteractive()) return false;
            KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguard != null && keyguard.isKeyguardLocked()) return false;
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return false;
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes == null) return false;
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the current process's entry decides. IMPORTANCE_FOREGROUND is required, so
                // an app that is merely visible counts as not in use.
                if (process.pid == pid) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        } catch (Throwable ignored) {
            // En cas de doute, l'application est considérée comme non utilisée.
        }
        return false;
    }

    private static String clean(String raw, int max) {
        if (raw == null) return "";
        // Control characters other than newline are removed, not replaced: "A\tB\nC" becomes
        // "AB\nC".
        String text = raw.replaceAll("[\\p{Cntrl}&&[^\\n]]", "").trim();
        return text.length() > max ? text.substring(0, max) : text;
    }

    private void show(RemoteMessage message, Map<String, String> data) {
        String title = clean(data.get("title"), MAX_TITLE);
        String body = clean(data.get("body"), MAX_BODY);
        if (title.isEmpty() && body.isEmpty()) return;          // Jamais de notification vide.
        // A body-only message takes the app name as its title.
        if (title.isEmpty()) title = getString(R.string.app_name);

        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // Returns silently when notifications are disabled or, on Android 13 and later, when the
        // POST_NOTIFICATIONS permission is missing.
        if (!manager.areNotificationsEnabled()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        ensureChannel();
        // The ID comes from the data's messageId, then the message's own ID, then a time value.
        // Because the ID is hashed, a repeated ID replaces its earlier notification instead of
        // adding a new one.
        String id = data.get("messageId");
        if (id == null || id.isEmpty()) id = message.getMessageId();
        int notificationId = (id != null ? id : String.valueOf(System.nanoTime())).hashCode();

        // PRIORITY_HIGH and DEFAULT_ALL only take effect before Android 8. From then on, the
        // channel's importance, sound and vibration apply.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_lvdg)
            .setColor(ContextCompat.getColor(this, R.color.lvdg_notification))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setContentIntent(tapIntent(notificationId, id, data));

        long sentTime = message.getSentTime();
        // Uses the sending time when present, so the shown time is when the message was sent, not
        // when it was received.
        if (sentTime > 0) builder.setWhen(sentTime).setShowWhen(true);

        // Le logo, sans risque : s'il manque (ou se décode mal), rien n'empêche l'envoi.
        try {
            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_logo);
            if (logo != null) builder.setLargeIcon(logo);
        } catch (Throwable ignored) {
            // Sans le logo, rien d'autre ne change.
        }

        // The notification ID is also the PendingIntent request code, so different messages keep
        // distinct tap intents with their own extras.
        manager.notify(notificationId, builder.build());
    }

    /** Ouvre l'application en lui transmettant les données du message. */
    private PendingIntent tapIntent(int requestCode, String messageId, Map<String, String> data) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) launch = new Intent(this, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Always set, as an empty string when no ID exists.
        launch.putExtra("google.message_id", messageId == null ? "" : messageId);
        int count = 0;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // Skipped google. and gcm. keys still count, so only the first 12 entries in map order
            // are considered.
            if (count++ >= MAX_EXTRAS) break;                   // Nombre d'extras limité.
            String key = entry.getKey();
            if (key == null || key.startsWith("google.") || key.startsWith("gcm.")) continue;
            launch.putExtra(key, entry.getValue());
        }
        return PendingIntent.getActivity(this, requestCode, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return;  // Créé une seule fois.
        // High importance with the default sound and vibration, and public on the lock screen.
        // Because the channel is created only once, edits here do not reach an existing channel.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(CHANNEL_DESCRIPTION);
        channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
        channel.enableVibration(true);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }
}
