package org.talsano.avogbanna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = SessionRecorder.class)
public class LvdgMediaTest extends BridgeRun {

    private static final String PLAYING =
        "{\"playing\":true,\"title\":\"Sermon\",\"artist\":\"Pasteur\",\"position\":12.5,\"duration\":300,\"rate\":1.5}";
    private static final String PAUSED = PLAYING.replace("true", "false");

    private ServiceController<LvdgMediaService> service;
    private int startId;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    private boolean update(String options) throws Exception {
        return call("LvdgMedia", "update", options).getJSONObject("data").getBoolean("ok");
    }

    /** Android hands the service the intent that the app or a PendingIntent sent last. */
    private boolean deliver() {
        Intent intent = shadowOf(context).getNextStartedService();
        if (intent == null) return false;
        if (service == null) service = Robolectric.buildService(LvdgMediaService.class, intent).create();
        service.withIntent(intent).startCommand(0, ++startId);
        return true;
    }

    private Notification notification() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(7421);
    }

    private SessionRecorder session() {
        return Shadow.extract(ReflectionHelpers.getField(service.get(), "session"));
    }

    private JSONObject event() throws Exception {
        return received().getJSONObject("data");
    }

    @Test
    public void updateWhilePlayingShowsTheNotificationAndSession() throws Exception {
        assertTrue(update(PLAYING));
        assertTrue(deliver());
        assertEquals(7421, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification shown = notification();
        assertEquals("lecture_v1", shown.getChannelId());
        assertEquals("Sermon", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pasteur", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(context.getColor(R.color.lvdg_notification), shown.color);
        assertNotNull(shown.getLargeIcon());
        assertEquals("Précédent|Reculer de 15 secondes|Pause|Avancer de 15 secondes|Suivant", labels(shown));
        MediaMetadata metadata = session().metadata;
        assertEquals("Sermon", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Pasteur", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(300000, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        PlaybackState state = session().state;
        assertEquals(PlaybackState.STATE_PLAYING, state.getState());
        assertEquals(12500, state.getPosition());
        assertEquals(1.5f, state.getPlaybackSpeed(), 0);

        assertTrue(update(PAUSED));
        assertTrue(deliver());
        assertEquals("Précédent|Reculer de 15 secondes|Lecture|Avancer de 15 secondes|Suivant", labels(notification()));
        assertEquals(PlaybackState.STATE_PAUSED, session().state.getState());
    }

    private static String labels(Notification notification) {
        StringBuilder labels = new StringBuilder();
        for (Notification.Action action : notification.actions) labels.append(labels.length() > 0 ? "|" : "").append(action.title);
        return labels.toString();
    }

    @Test
    public void updateCleansTextAndBoundsNumbers() throws Exception {
        update("{\"playing\":true,\"title\":\"  Le\\u0007 culte\\n \",\"artist\":\"" + "a".repeat(200)
            + "\",\"position\":-3,\"rate\":5}");
        deliver();
        assertEquals("Le  culte", session().metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(120, session().metadata.getString(MediaMetadata.METADATA_KEY_ARTIST).length());
        assertEquals(0, session().state.getPosition());
        assertEquals(1f, session().state.getPlaybackSpeed(), 0);
    }

    @Test
    public void pausedUpdateWithNoServiceStartsNothing() throws Exception {
        assertFalse(update(PAUSED));
        assertFalse(deliver());
    }

    @Test
    public void positionOnlyMovesTheRunningSessionAndNeverStartsOne() throws Exception {
        assertFalse(update("{\"positionOnly\":true,\"position\":42}"));
        assertFalse(deliver());
        update(PLAYING);
        deliver();
        assertTrue(update("{\"positionOnly\":true,\"position\":42,\"rate\":1.5}"));
        assertTrue(deliver());
        assertEquals(42000, session().state.getPosition());
        assertEquals("Sermon", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void statusReportsTheService() throws Exception {
        JSONObject before = call("LvdgMedia", "status", "{}").getJSONObject("data");
        assertFalse(before.getBoolean("serviceActif"));
        for (String key : new String[] {"android", "telephone", "notificationsAutorisees", "permissionNotifications",
                "canalLecture", "batterieNonRestreinte", "premierPlanDemarre", "demandesRecuesParLeService",
                "derniereErreurService"}) {
            assertTrue(key, before.has(key));
        }
        update(PLAYING);
        deliver();
        JSONObject after = call("LvdgMedia", "status", "{}").getJSONObject("data");
        assertTrue(after.getBoolean("serviceActif"));
        assertTrue(after.getBoolean("premierPlanDemarre"));
        assertEquals(before.getInt("demandesRecuesParLeService") + 1, after.getInt("demandesRecuesParLeService"));
        assertEquals("importance " + NotificationManager.IMPORTANCE_LOW, after.getString("canalLecture"));
    }

    @Test
    public void stopEndsTheServiceAndItsNotification() throws Exception {
        update(PLAYING);
        deliver();
        assertTrue(call("LvdgMedia", "stop", "{}").getJSONObject("data").getBoolean("ok"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification());
    }

    @Test
    public void buttonsAndTransportControlsReachThePage() throws Exception {
        String listener = listen("LvdgMedia", "mediaAction");
        update(PLAYING);
        deliver();
        String[] actions = {"previous", "rewind", "pause", "forward", "next"};
        for (int i = 0; i < actions.length; i++) {
            notification().actions[i].actionIntent.send();
            deliver();
            assertEquals(actions[i], event().getString("action"));
        }
        MediaSession.Callback session = session().callback;
        Runnable[] controls = {session::onPlay, session::onPause, session::onSkipToNext, session::onSkipToPrevious,
            session::onRewind, session::onFastForward};
        String[] names = {"play", "pause", "next", "previous", "rewind", "forward"};
        for (int i = 0; i < controls.length; i++) {
            controls[i].run();
            assertEquals(names[i], event().getString("action"));
        }
        session.onSeekTo(90500);
        JSONObject seek = event();
        assertEquals("seekTo", seek.getString("action"));
        assertEquals(90.5, seek.getDouble("position"), 0);
        assertEquals(listener, received().getString("callbackId"));
    }

    @Test
    public void serviceStopsByItself() throws Exception {
        update(PLAYING);
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        update(PAUSED);
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification());
    }

    @Test
    public void taskRemovalStopsTheService() throws Exception {
        update(PLAYING);
        deliver();
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void notificationTapOpensTheApp() throws Exception {
        update(PLAYING);
        deliver();
        notification().contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void destroyedPluginStopsTheServiceAndButtonsThenStopIt() throws Exception {
        update(PLAYING);
        deliver();
        app.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        ServiceController<LvdgMediaService> restarted = Robolectric.buildService(LvdgMediaService.class,
            new Intent(context, LvdgMediaService.class).setAction(LvdgMediaService.ACTION_PAUSE)).create().startCommand(0, 1);
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
        restarted.destroy();
    }
}
