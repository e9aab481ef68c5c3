/*
 * Runs both players through their receivers and services. The receiver must start the service with
 * a play action, and the prepared player must play. The notification button must then send a stop
 * that pauses the player and turns the label back to Play. Each test also checks the analytics
 * events logged along the way. ShadowMediaPlayer replaces real media decoding, so each URL is
 * registered with a duration and a preparation delay first. The last test checks that the podcast
 * receiver does nothing when no podcast is selected.
 */
package com.quarotor.branded;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;

import com.parse.ParseReset;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Robolectric builds a fresh application for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in the order MediaPlayers are built. playAndStop expects the
     * service's player at index 0.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @After
    public void disconnectParse() {
        // Runs after every test so the next test's Application can initialize Parse again.
        ParseReset.reset();
    }

    /** Plays and stops through the receiver, as the lock-screen button sends them; returns the events logged. */
    private List<String> playAndStop(Class<?> receiver, Class<? extends Service> service, String url) throws Exception {
        // ShadowMediaPlayer prepares only data sources registered with it: this one lasts 60000 ms
        // and takes 10 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 10));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Robolectric only records the service start the receiver requests. The test reads that
        // intent and builds the service itself below.
        app.sendBroadcast(new Intent(app, receiver).setAction(StreamService.BROADCAST_PLAYER_PLAY));
        shadowOf(getMainLooper()).idle();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(StreamService.ACTION_PLAYER_PLAY, play.getAction());
        // Runs onCreate, then onStartCommand with the play intent, flags 0 and startId 1.
        ServiceController<? extends Service> controller = Robolectric.buildService(service, play).create().startCommand(0, 1);
        // Moves the looper past the 10 ms preparation delay, so the prepared listener runs and
        // starts playback.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(players.get(0).isPlaying());

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(Notification.VISIBILITY_PUBLIC, notification.visibility);
        // The button label follows the playing flag, so right after play it reads Stop.
        assertEquals("Stop", notification.actions[0].title.toString());
        // Fires the button's PendingIntent as a tap would, broadcasting the stop action to the
        // receiver.
        notification.actions[0].actionIntent.send();
        shadowOf(getMainLooper()).idle();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(StreamService.ACTION_PLAYER_STOP, stop.getAction());
        // Second command, startId 2, on the same service instance, so it pauses that same player.
        controller.withIntent(stop).startCommand(0, 2);
        assertFalse(players.get(0).isPlaying());
        assertEquals("Play", shadowOf(controller.get()).getLastForegroundNotification().actions[0].title.toString());
        List<String> events = new ArrayList<>();
        // Each logEvent call writes one line under this tag, so the log yields the tracked events
        // in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            events.add(item.msg);
        return events;
    }

    @Test
    public void lockScreenPlaysAndStopsStream() throws Exception {
        List<String> events = playAndStop(NotificationPlayerBroadcastReceiver.class, StreamService.class,
                app.getString(R.string.stream_url));
        // One play and one pause event.
        assertEquals(2, events.size());
        assertTrue(events.get(0).startsWith("streaming_player") && events.get(0).contains("action=play") && events.get(0).contains("origin=lock screen"));
        assertTrue(events.get(1).contains("action=pause"));
    }

    @Test
    public void lockScreenPlaysAndStopsSelectedPodcast() throws Exception {
        // Set before any broadcast, because PodcastService reads the selection when it starts.
        BrandedApplication.getContext().setSelectedPodcast(new Podcast("Morning Show", "http://localhost:8000/morning.mp3"));
        List<String> events = playAndStop(NotificationPodcastPlayerBroadcastReceiver.class, PodcastService.class,
                "http://localhost:8000/morning.mp3");
        // Four events for one play and one stop; index 2 is not checked.
        assertEquals(4, events.size());
        // The space after podcast keeps podcast_player lines from matching, since each log line is
        // the event name, a space and the parameters.
        assertTrue(events.get(0).startsWith("podcast ") && events.get(0).contains("podcast=Morning Show"));
        assertTrue(events.get(1).startsWith("podcast_player") && events.get(1).contains("event=audio_playback"));
        assertTrue(events.get(3).contains("event=audio_pause"));
    }

    @Test
    public void podcastReceiverWithoutSelectionDoesNothing() {
        app.sendBroadcast(new Intent(app, NotificationPodcastPlayerBroadcastReceiver.class).setAction(StreamService.BROADCAST_PLAYER_PLAY));
        shadowOf(getMainLooper()).idle();
        // No service start and no analytics are expected without a selection.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    }
}
