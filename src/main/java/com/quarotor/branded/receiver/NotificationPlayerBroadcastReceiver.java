/*
 * Maps play and stop player broadcasts to ACTION_PLAYER_PLAY or ACTION_PLAYER_STOP commands for
 * StreamService, logging each as a Firebase streaming player event with source lock screen; it
 * ignores any other action.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.jackfm929.BROADCAST_PLAYER_STOP")) {
                Intent i = new Intent(context, StreamService.class);
                i.setAction("com.quarotor.jackfm929.ACTION_PLAYER_STOP");
                // startForegroundService lets the command start the service from the background;
                // on Android 8.0 and later, the service must then call startForeground promptly.
                ContextCompat.startForegroundService(context, i);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            } else if (intent.getAction().equals("com.quarotor.jackfm929.BROADCAST_PLAYER_PLAY")) {
                Intent i = new Intent(context, StreamService.class);
                i.setAction("com.quarotor.jackfm929.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, i);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }
}
