/*
 * Reuses all of StreamService's playback and notification logic. It overrides only the audio
 * source, the title, the button's receiver and the notification id. Id 777778 keeps its foreground
 * notification apart from the live stream's 777777.
 */
package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

/** The player of the selected podcast: StreamService with the podcast's audio and receiver. */
public class PodcastService extends StreamService {
    public static final int NOTIFICATION_ID = 777778;

    @Override
    protected String getStreamUrl() {
        // Read on each call. With no podcast selected, this throws NullPointerException.
        return BrandedApplication.getContext().getSelectedPodcast().getAudioUrl();
    }

    @Override
    protected String getTitle() {
        return BrandedApplication.getContext().getSelectedPodcast().getTitle();
    }

    @Override
    protected Class<?> getReceiverClass() {
        return NotificationPodcastPlayerBroadcastReceiver.class;
    }

    @Override
    protected int getNotificationId() {
        return NOTIFICATION_ID;
    }
}
