/*
 * Maps play and stop player broadcasts to ACTION_PLAYER_PLAY or ACTION_PLAYER_STOP commands for
 * PodcastService. Each one is logged both as a podcast event and as a podcast player event with
 * source lock screen, and it ignores any other action.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.jackfm929.BROADCAST_PLAYER_STOP")) {
                // Does nothing unless the app has a selected podcast, so neither the service start
                // nor the analytics happen without one; every analytics call passes that
                // selection.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent i = new Intent(context, PodcastService.class);
                    i.setAction("com.quarotor.jackfm929.ACTION_PLAYER_STOP");
                    // Same action strings as the stream player, but sent to PodcastService; on
                    // Android 8.0 and later, startForegroundService obliges the service to enter
                    // the foreground soon.
                    ContextCompat.startForegroundService(context, i);
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            } else if (intent.getAction().equals("com.quarotor.jackfm929.BROADCAST_PLAYER_PLAY")) {
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent i = new Intent(context, PodcastService.class);
                    i.setAction("com.quarotor.jackfm929.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, i);
                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    // In the player event, play maps to AUDIO_PLAYBACK and stop maps to
                    // AUDIO_PAUSE.
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }
}
