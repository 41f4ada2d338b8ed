/*
 * Bridges the web layer to Android playback controls. update starts or refreshes LvdgMediaService
 * through intents that carry the title, artist, state and timing. stop asks the running service to
 * shut down, and status reports a read-only snapshot of notification, battery and service state.
 * The last loaded plugin is kept in a static field so the service, which holds no reference to the
 * bridge, can push button and session commands back through emit as mediaAction events.
 */
package org.talsano.avogbanna;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Contrôle de lecture Android natif.
 *
 * Transmet l'état de lecture au service {@link LvdgMediaService} (MediaSession
 * et notification au premier plan). Les boutons de la notification émettent
 * l'événement {@code mediaAction} vers la WebView.
 */
@CapacitorPlugin(name = "LvdgMedia")
public class LvdgMediaPlugin extends Plugin {

    /**
     * Set in load and cleared in handleOnDestroy only while it still points to this plugin, so an
     * older instance's teardown never wipes a newer one. It is volatile because emit reads it from
     * service callbacks.
     */
    private static volatile LvdgMediaPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    @PluginMethod
    public void update(PluginCall call) {
        boolean ok = false;
        try {
            Context context = getContext().getApplicationContext();
            // Boolean.TRUE.equals turns a null result into false instead of risking an unboxing
            // exception.
            boolean playing = Boolean.TRUE.equals(call.getBoolean("playing", false));
            boolean positionOnly = Boolean.TRUE.equals(call.getBoolean("positionOnly", false));
            Intent intent = new Intent(context, LvdgMediaService.class)
                .setAction(LvdgMediaService.ACTION_UPDATE)
                .putExtra(LvdgMediaService.EXTRA_TITLE, call.getString("title", ""))
                .putExtra(LvdgMediaService.EXTRA_ARTIST, call.getString("artist", ""))
                .putExtra(LvdgMediaService.EXTRA_PLAYING, playing)
                .putExtra(LvdgMediaService.EXTRA_POSITION, number(call, "position", 0))
                .putExtra(LvdgMediaService.EXTRA_DURATION, number(call, "duration", 0))
                .putExtra(LvdgMediaService.EXTRA_RATE, number(call, "rate", 1))
                .putExtra(LvdgMediaService.EXTRA_POSITION_ONLY, positionOnly);
            // There are three outcomes. A position-only update reaches the service only if it
            // already runs. A full update starts it in the foreground when playing or when it
            // already runs. Otherwise, for example a paused update with no service, nothing is
            // sent and the reply is ok false.
            if (positionOnly) {
                if (LvdgMediaService.isRunning()) {
                    // Mise à jour de position : jamais de démarrage d'un nouveau service.
                    context.startService(intent);
                    ok = true;
                }
            } else if (playing || LvdgMediaService.isRunning()) {
                // Lecture en cours ou service déjà actif : démarrage au premier plan.
                ContextCompat.startForegroundService(context, intent);
                ok = true;
            }
        } catch (Throwable t) {
            // A failure to start the service is recorded in lastError, which status exposes, and
            // the call still resolves with ok false instead of rejecting.
            LvdgMediaService.fail("démarrage du service", t);
        }
        reply(call, ok);
    }

    /**
     * Diagnostic non invasif : ne déclenche aucune action, restitue l'état
     * des notifications, de la batterie et du service de lecture.
     */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        try {
            Context context = getContext().getApplicationContext();
            result.put("android", Build.VERSION.SDK_INT);
            result.put("telephone", Build.MANUFACTURER + " " + Build.MODEL);
            result.put("notificationsAutorisees", NotificationManagerCompat.from(context).areNotificationsEnabled());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                result.put("permissionNotifications",
                    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = manager == null ? null
                    : manager.getNotificationChannel("lecture_v1");
                // A channel at IMPORTANCE_NONE shows nothing, so it is flagged as blocked. The ID
                // must match the service's CHANNEL_ID.
                result.put("canalLecture", channel == null ? "pas encore créé"
                    : "importance " + channel.getImportance() + (channel.getImportance()
                        == NotificationManager.IMPORTANCE_NONE ? " (BLOQUÉ)" : ""));
            }
            PowerManager power =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            result.put("batterieNonRestreinte",
                power != null && power.isIgnoringBatteryOptimizations(context.getPackageName()));
            result.put("serviceActif", LvdgMediaService.isRunning());
            result.put("premierPlanDemarre", LvdgMediaService.everForeground);
            result.put("demandesRecuesParLeService", LvdgMediaService.updateCount);
            result.put("derniereErreurService", LvdgMediaService.lastError);
        } catch (Throwable throwable) {
            // An exception while collecting is reported alongside the entries gathered so far, so
            // the call always resolves.
            result.put("erreurDiagnostic", throwable.getClass().getSimpleName() + " "
                + throwable.getMessage());
        }
        call.resolve(result);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            // Errors are swallowed and the reply is always ok true, even when no service runs.
            LvdgMediaService.stopNow();
        } catch (Throwable ignored) {
        }
        reply(call, true);
    }

    /**
     * Reads a numeric option and falls back when it is missing, null, NaN or infinite. For
     * example, a duration of Infinity becomes 0 and a rate of NaN becomes 1.
     */
    private static double number(PluginCall call, String key, double fallback) {
        Double value = call.getDouble(key, fallback);
        return value == null || Double.isNaN(value) || Double.isInfinite(value) ? fallback : value;
    }

    private static void reply(PluginCall call, boolean ok) {
        JSObject result = new JSObject();
        result.put("ok", ok);
        call.resolve(result);
    }

    /** Transmet une action du service à la WebView ; renvoie false s'il n'y a pas d'instance du plugin. */
    static boolean emit(String action, double position) {
        // Reads the field once into a local so a concurrent handleOnDestroy cannot null it between
        // the check and the use. Any exception from notifyListeners is reported as false.
        LvdgMediaPlugin plugin = instance;
        if (plugin == null) return false;
        try {
            JSObject data = new JSObject();
            data.put("action", action);
            data.put("position", position);
            plugin.notifyListeners("mediaAction", data);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Clears the shared reference before stopping the service. Notification buttons pressed
        // afterwards make emit return false, and the service's forward then shuts it down.
        if (instance == this) instance = null;
        try {
            LvdgMediaService.stopNow();
        } catch (Throwable ignored) {
        }
        super.handleOnDestroy();
    }
}
