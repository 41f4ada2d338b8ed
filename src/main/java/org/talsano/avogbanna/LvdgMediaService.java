/*
 * Drives the native side of playback display: a MediaSession whose callbacks, and a media-style
 * foreground notification whose buttons, both route commands to the web layer through
 * LvdgMediaPlugin.emit. State arrives as ACTION_UPDATE intents from the plugin. It is cleaned and
 * stored in instance fields, then pushed to the session and, for full updates, to a rebuilt
 * notification via startForeground. Button taps come back to onStartCommand as intents with their
 * own actions. Static fields expose liveness and diagnostics to the plugin, and every stop path
 * goes through shutDown.
 */
package org.talsano.avogbanna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Service de lecture : une MediaSession avec callbacks et une notification
 * au premier plan de type médias. Les boutons et les commandes de la session
 * sont transmis à la WebView par {@link LvdgMediaPlugin#emit}. Les erreurs
 * inattendues sont consignées (logcat et statut).
 */
public class LvdgMediaService extends Service {

    private static final String CHANNEL_ID = "lecture_v1";
    private static final String CHANNEL_NAME = "Lecture en cours";
    /**
     * Fixed ID so each startForeground call replaces the same notification instead of adding one.
     */
    private static final int NOTIFICATION_ID = 7421;
    /**
     * Upper bound on the title and artist length after clean.
     */
    private static final int MAX_TEXT = 120;
    /** Arrêt automatique après 30 minutes sans lecture. */
    private static final long IDLE_STOP_MS = 30L * 60L * 1000L;

    /**
     * UPDATE comes from the plugin. The other six are the notification buttons' actions, each
     * relayed to the web layer under a short name.
     */
    static final String ACTION_UPDATE = "org.talsano.avogbanna.media.UPDATE";
    static final String ACTION_PLAY = "org.talsano.avogbanna.media.PLAY";
    static final String ACTION_PAUSE = "org.talsano.avogbanna.media.PAUSE";
    static final String ACTION_NEXT = "org.talsano.avogbanna.media.NEXT";
    static final String ACTION_PREVIOUS = "org.talsano.avogbanna.media.PREVIOUS";
    static final String ACTION_REWIND = "org.talsano.avogbanna.media.REWIND";
    static final String ACTION_FORWARD = "org.talsano.avogbanna.media.FORWARD";

    /**
     * Extra keys shared with the plugin's update. Position and duration travel as doubles in
     * seconds, and rate as a double multiplier.
     */
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_ARTIST = "artist";
    static final String EXTRA_PLAYING = "playing";
    static final String EXTRA_POSITION = "position";
    static final String EXTRA_DURATION = "duration";
    static final String EXTRA_POSITION_ONLY = "positionOnly";
    static final String EXTRA_RATE = "rate";

    /** État partagé avec le plugin (diagnostic). */
    private static volatile LvdgMediaService instance;
    /**
     * Diagnostics read by the plugin's status. everForeground turns true after the first
     * startForeground and is never reset. updateCount counts every ACTION_UPDATE, including
     * position-only ones that get dropped. lastError holds the latest fail message.
     */
    static volatile boolean everForeground;
    static volatile int updateCount;
    static volatile String lastError = "";

    /**
     * The service counts as running from onCreate until onDestroy clears the field.
     */
    static boolean isRunning() { return instance != null; }

    /** Arrêt demandé depuis le plugin, exécuté sur le thread principal. */
    static void stopNow() {
        LvdgMediaService service = instance;
        if (service == null) return;
        new Handler(Looper.getMainLooper()).post(service::shutDown);
    }

    /**
     * Main-thread handler for the idle timer; shutDown and onDestroy clear all its pending work.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the pending idle stop.
     */
    private final Runnable idleStop = this::shutDown;

    private MediaSession session;
    private Bitmap logo;

    private String title = "";
    private String artist = "";
    private boolean playing;
    /**
     * Timing in milliseconds, converted from seconds in applyUpdate. A duration of zero is left
     * out of the metadata.
     */
    private long positionMs;
    private long durationMs;
    private float rate = 1f;
    /**
     * True between a startForeground in applyUpdate and shutDown. Position-only updates are
     * dropped while it is false.
     */
    private boolean foreground;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before session setup, so isRunning reports true even if channel or session
        // creation fails. In that case session stays null, and updateSession and buildNotification
        // work without it.
        instance = this;
        try {
            ensureChannel();
            session = new MediaSession(this, "LVDG");
            session.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { LvdgMediaPlugin.emit("play", 0); }
                @Override public void onPause() { LvdgMediaPlugin.emit("pause", 0); }
                @Override public void onSkipToNext() { LvdgMediaPlugin.emit("next", 0); }
                @Override public void onSkipToPrevious() { LvdgMediaPlugin.emit("previous", 0); }
                @Override public void onRewind() { LvdgMediaPlugin.emit("rewind", 0); }
                @Override public void onFastForward() { LvdgMediaPlugin.emit("forward", 0); }
                // Session positions are in milliseconds and the web layer receives seconds, so
                // 90500 ms arrives as 90.5.
                @Override public void onSeekTo(long pos) { LvdgMediaPlugin.emit("seekTo", pos / 1000.0); }
            });
            session.setActive(true);
        } catch (Throwable t) {
            fail("création de la session ou du canal", t);
            session = null;
        }
        try {
            // A missing or undecodable logo only drops the album art and large icon, since both
            // uses check for null.
            logo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_logo);
        } catch (Throwable t) {
            fail("logo", t);
            logo = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String action = intent == null ? null : intent.getAction();
            // A null intent, or one without an action, stops the service instead of leaving it
            // running with nothing to show.
            if (action == null) {
                // Demande sans action : arrêt du service.
                shutDown();
                return START_NOT_STICKY;
            }
            switch (action) {
                case ACTION_UPDATE: applyUpdate(intent); break;
                case ACTION_PLAY: forward("play"); break;
                case ACTION_PAUSE: forward("pause"); break;
                case ACTION_NEXT: forward("next"); break;
                case ACTION_PREVIOUS: forward("previous"); break;
                case ACTION_REWIND: forward("rewind"); break;
                case ACTION_FORWARD: forward("forward"); break;
                // Unknown actions are ignored, and the service keeps its state.
                default: break;
            }
        } catch (Throwable t) {
            // A failure while handling a request stops the service after the error is recorded.
            fail("traitement d'une demande", t);
            shutDown();
        }
        return START_NOT_STICKY;
    }

    private void forward(String name) {
        // Relays a notification button. If no plugin instance can receive it, the service stops,
        // since nothing can act on the command.
        if (!LvdgMediaPlugin.emit(name, 0)) shutDown();
    }

    /** Remplace les caractères de contrôle par des espaces et limite la longueur. */
    private static String clean(String raw) {
        if (raw == null) return "";
        // Control characters such as newlines and tabs become spaces before trimming, so
        // "Title\nPart 2" shows as "Title Part 2". The cut to MAX_TEXT comes after trimming.
        String value = raw.replaceAll("[\\p{Cntrl}]", " ").trim();
        return value.length() > MAX_TEXT ? value.substring(0, MAX_TEXT) : value;
    }

    private void applyUpdate(Intent intent) {
        updateCount++;
        boolean onlyPosition = intent.getBooleanExtra(EXTRA_POSITION_ONLY, false);
        // Position-only updates are dropped until a full update has put the service in the
        // foreground, so they never create the notification.
        if (onlyPosition && !foreground) return;
        if (!onlyPosition) {
            title = clean(intent.getStringExtra(EXTRA_TITLE));
            artist = clean(intent.getStringExtra(EXTRA_ARTIST));
            playing = intent.getBooleanExtra(EXTRA_PLAYING, false);
        }
        // Seconds become milliseconds and negatives clamp to zero: 12.5 gives 12500 and -3 gives
        // 0.
        positionMs = Math.max(0L, (long) (intent.getDoubleExtra(EXTRA_POSITION, 0) * 1000.0));
        double seconds = intent.getDoubleExtra(EXTRA_DURATION, 0);
        durationMs = seconds > 0 ? (long) (seconds * 1000.0) : 0L;
        double rateValue = intent.getDoubleExtra(EXTRA_RATE, 1.0);
        // Only rates above 0 and up to 4 are kept. A rate of 0, a negative rate or 5 falls back to
        // 1.
        rate = (rateValue > 0 && rateValue <= 4) ? (float) rateValue : 1f;
        if (onlyPosition) {
            // Position seule : jamais de nouvel affichage ni de remise au premier plan.
            updateSession();
            return;
        }

        updateSession();
        Notification notification = buildNotification();
        // On Android 10 and later the media playback foreground type is passed. Older versions
        // take no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        foreground = true;
        everForeground = true;
        // Each full update rearms the idle timer. While playing there is none. While paused, the
        // service stops after 30 minutes (1,800,000 ms) unless another full update arrives first.
        handler.removeCallbacks(idleStop);
        if (!playing) handler.postDelayed(idleStop, IDLE_STOP_MS);
    }

    private void updateSession() {
        if (session == null) return;
        try {
            MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Communauté Exemple");
            // The album field is the same fixed string for every item.
            if (durationMs > 0) metadata.putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs);
            if (logo != null) metadata.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, logo);
            session.setMetadata(metadata.build());

            // All transport and seek commands are advertised, so the system can offer their
            // controls and route them to the session callbacks.
            long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_FAST_FORWARD
                | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_SEEK_TO;
            // While paused the speed is 0, so the system does not advance the shown position. The
            // elapsedRealtime timestamp marks when positionMs was valid, which lets the system
            // extrapolate it while playing.
            session.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                    positionMs, playing ? rate : 0f, SystemClock.elapsedRealtime())
                .build());
        } catch (Throwable t) {
            // Session errors are recorded but do not stop the service or block the notification.
            fail("mise à jour de la session", t);
        }
    }

    /**
     * Each button has its own request code, so the six PendingIntents stay distinct. They target
     * this service, so taps arrive in onStartCommand.
     */
    private PendingIntent actionIntent(String action, int code) {
        Intent intent = new Intent(this, LvdgMediaService.class).setAction(action);
        return PendingIntent.getService(this, code, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification.Action action(int icon, String label, String action, int code) {
        return new Notification.Action.Builder(Icon.createWithResource(this, icon), label, actionIntent(action, code)).build();
    }

    private Notification buildNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);

        // Tapping the notification reopens the app's launcher activity, with MainActivity as the
        // fallback. The flags bring an existing instance to the top instead of stacking a new one.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) launch = new Intent(this, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 0, launch,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        builder
            .setSmallIcon(R.drawable.ic_stat_lvdg)
            .setColor(ContextCompat.getColor(this, R.color.lvdg_notification))
            .setContentTitle(title.isEmpty() ? getString(R.string.app_name) : title)
            .setContentText(artist)
            .setContentIntent(content)
            .setOngoing(playing)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setVisibility(Notification.VISIBILITY_PUBLIC);
        if (logo != null) builder.setLargeIcon(logo);
        // On Android 12 and later, asks for the notification to be shown at once instead of
        // letting the system delay it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);

        // The order of the buttons fixes the compact indices: 0 previous, 1 rewind, 2 play or
        // pause, 3 forward, 4 next.
        builder.addAction(action(android.R.drawable.ic_media_previous, "Précédent", ACTION_PREVIOUS, 1));
        builder.addAction(action(android.R.drawable.ic_media_rew, "Reculer de 15 secondes", ACTION_REWIND, 2));
        // Only one of play and pause is shown, matching the current state. The notification is
        // rebuilt on every full update, so the button follows the state.
        builder.addAction(playing
            ? action(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE, 3)
            : action(android.R.drawable.ic_media_play, "Lecture", ACTION_PLAY, 4));
        builder.addAction(action(android.R.drawable.ic_media_ff, "Avancer de 15 secondes", ACTION_FORWARD, 5));
        builder.addAction(action(android.R.drawable.ic_media_next, "Suivant", ACTION_NEXT, 6));

        // The compact view shows rewind, play or pause, and forward.
        Notification.MediaStyle style = new Notification.MediaStyle().setShowActionsInCompactView(1, 2, 3);
        if (session != null) style.setMediaSession(session.getSessionToken());
        builder.setStyle(style);
        return builder.build();
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Returns early when the channel exists, so edits to these settings only apply where it
        // was never created. The low importance keeps updates silent.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Le titre de la prédication en cours et ses boutons de lecture");
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    /** Arrête le service et retire la notification. */
    private void shutDown() {
        // Cancels the idle timer and any other pending handler work before stopping.
        handler.removeCallbacksAndMessages(null);
        // Leaving the foreground also removes the notification. Errors are ignored so that
        // stopSelf always runs.
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) { }
        foreground = false;
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Application retirée des tâches récentes : arrêt du service.
        shutDown();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The session is deactivated and released here, after stopSelf. The static reference is
        // cleared only if no newer instance has replaced it.
        handler.removeCallbacksAndMessages(null);
        if (session != null) {
            try { session.setActive(false); session.release(); } catch (Throwable ignored) { }
            session = null;
        }
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** Consigne un échec inattendu (logcat et statut du plugin). */
    static void fail(String where, Throwable throwable) {
        String message = where + " : " + throwable.getClass().getSimpleName()
            + (throwable.getMessage() != null ? " (" + throwable.getMessage() + ")" : "");
        // Keeps at most 300 characters for status. For example, fail("logo", e) with a
        // RuntimeException that has no message records "logo : RuntimeException".
        lastError = message.length() > 300 ? message.substring(0, 300) : message;
        Log.e("LVDG", message, throwable);
    }
}
