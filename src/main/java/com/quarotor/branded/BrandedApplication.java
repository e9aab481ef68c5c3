/*
 * Sets up app-wide services when the process starts and holds two pieces of shared state: a
 * chat-screen flag and the selected podcast. onCreate stores this instance in a static field, so
 * code without a Context, such as PodcastService, reads that state through getContext. getContext
 * returns null until onCreate has run. The notification channel created here has the id that
 * StreamService's notifications post to.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.quarotor.branded.model.Podcast;

public class BrandedApplication extends Application {
    private static BrandedApplication instance;
    private boolean onChatScreen;
    private Podcast selectedPodcast;

    public static BrandedApplication getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so any getContext call made during the rest of startup already sees this
        // instance.
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // NotificationChannel exists only from API 26 (Android O). Older versions post
        // notifications without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("branded_notification_channel",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .server(getString(R.string.parse_server_url))
                .build());
        // Must follow Parse.initialize. It saves this device's installation without blocking
        // startup.
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }

    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    public void setOnChatScreen(boolean onChatScreen) {
        this.onChatScreen = onChatScreen;
    }

    public Podcast getSelectedPodcast() {
        return selectedPodcast;
    }

    /**
     * Starts as null. PodcastService reads it on every title and URL lookup, so it must be set
     * before that service plays.
     */
    public void setSelectedPodcast(Podcast selectedPodcast) {
        this.selectedPodcast = selectedPodcast;
    }
}
