/*
 * Plays one audio URL in a foreground service driven by start intents: ACTION_PLAYER_PLAY starts
 * or resumes playback, and ACTION_PLAYER_STOP pauses it. Every start command rebuilds the
 * notification from the playing flag. Its single button therefore offers the opposite action, as a
 * broadcast to the getReceiverClass receiver. The MediaPlayer is built on the first play and
 * prepared asynchronously. It is kept until onDestroy, unless setting its source fails. Subclasses
 * change the URL, title, receiver and notification id through the four protected hooks.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/** The live stream player; its notification's button sends play or stop to its receiver. */
public class StreamService extends Service {
    /**
     * Actions that start this service. The two BROADCAST_ actions are the notification button's
     * broadcasts to the receiver.
     */
    public static final String ACTION_PLAYER_PLAY = "com.quarotor.jackfm929.ACTION_PLAYER_PLAY";
    public static final String ACTION_PLAYER_STOP = "com.quarotor.jackfm929.ACTION_PLAYER_STOP";
    public static final String BROADCAST_PLAYER_PLAY = "com.quarotor.jackfm929.BROADCAST_PLAYER_PLAY";
    public static final String BROADCAST_PLAYER_STOP = "com.quarotor.jackfm929.BROADCAST_PLAYER_STOP";
    public static final int NOTIFICATION_ID = 777777;

    private MediaPlayer player;
    /**
     * Becomes true only in the prepared listener. Until then, player must not be started or
     * queried with isPlaying.
     */
    private boolean prepared;
    /**
     * What was last requested, not the player's actual state. The prepared listener and the
     * notification both read it.
     */
    private boolean playing;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as an unknown action: the player is left alone, but the
        // notification is still refreshed.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAYER_PLAY.equals(action)) {
            play();
        } else if (ACTION_PLAYER_STOP.equals(action)) {
            playing = false;
            // A stop that arrives before preparation finishes only clears playing. The prepared
            // listener then does not start playback.
            if (prepared && player.isPlaying())
                player.pause();
        }
        // Runs after every command so the button matches the new state. After a play, playing is
        // true and the button offers stop.
        startForeground(getNotificationId(), buildNotification());
        // Once killed, the service is not recreated unless new start intents are pending.
        return START_NOT_STICKY;
    }

    private void play() {
        playing = true;
        // Resumes a paused, already prepared player from where it stopped.
        if (prepared) {
            player.start();
            return;
        }
        if (player != null)
            return; // still preparing: it starts once prepared
        player = new MediaPlayer();
        // The listener checks playing only when preparation ends, so the latest play or stop
        // decides whether playback starts.
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (playing)
                mp.start();
        });
        try {
            player.setDataSource(getStreamUrl());
            // Returns at once; the listener above completes the play.
            player.prepareAsync();
        } catch (IOException e) {
            Log.e("StreamService", "cannot play " + getStreamUrl(), e);
            player.release();
            player = null;
            playing = false;
        }
    }

    private Notification buildNotification() {
        // The button carries the opposite of the current state: BROADCAST_PLAYER_STOP while
        // playing, BROADCAST_PLAYER_PLAY otherwise.
        Intent button = new Intent(this, getReceiverClass())
                .setAction(playing ? BROADCAST_PLAYER_STOP : BROADCAST_PLAYER_PLAY);
        // Android 12 and later require a mutability flag on every PendingIntent. Play and stop
        // have different actions, so each gets its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, button,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The same channel id that BrandedApplication creates on Android O and later.
        return new NotificationCompat.Builder(this, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getTitle())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.player_stop : R.string.player_play), pendingIntent)
                .build();
    }

    protected String getStreamUrl() {
        return getString(R.string.stream_url);
    }

    protected String getTitle() {
        return getString(R.string.app_name);
    }

    protected Class<?> getReceiverClass() {
        return NotificationPlayerBroadcastReceiver.class;
    }

    protected int getNotificationId() {
        return NOTIFICATION_ID;
    }

    @Override
    public void onDestroy() {
        // Null if play never ran, or if setting the source failed.
        if (player != null)
            player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }
}
