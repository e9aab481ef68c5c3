// Stand-in for Firebase Analytics, which no registry reached here serves. It keeps only the two
// members the app calls and writes each event with its parameters to the Android log (tag
// "FirebaseAnalytics"), where a run or a test reads what was tracked.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Only logs; Firebase itself sends the event.
     */
    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
