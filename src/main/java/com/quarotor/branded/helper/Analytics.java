/*
 * Turns player and podcast actions into Firebase Analytics events. Each method packs string
 * parameters into a new Bundle and logs it under a fixed event name: streaming_player, podcast or
 * podcast_player. The object holds no state, and getInstance does not keep the Context it is
 * given.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

public class Analytics {
    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static Analytics instance;

    /**
     * synchronized so that two first calls at the same time cannot each create an instance.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String origin, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("origin", origin);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", bundle);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String episode, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        // podcast must not be null, or this line throws NullPointerException.
        bundle.putString("podcast", podcast.getTitle());
        // The episode key is left out entirely when no episode is given.
        if (episode != null)
            bundle.putString("episode", episode);
        FirebaseAnalytics.getInstance(context).logEvent("podcast", bundle);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String origin, Podcast podcast, Context context) {
        Bundle bundle = new Bundle();
        // The enum name in lower case, e.g. AUDIO_PLAYBACK becomes audio_playback, which
        // PlayerTest matches.
        bundle.putString("event", event.name().toLowerCase());
        bundle.putString("origin", origin);
        bundle.putString("podcast", podcast.getTitle());
        FirebaseAnalytics.getInstance(context).logEvent("podcast_player", bundle);
    }
}
