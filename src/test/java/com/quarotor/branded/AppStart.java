package com.quarotor.branded;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app in Robolectric as Android does: the Application from the manifest, then the
 * launcher activity. With -Dpush='<json>' it delivers that payload as Parse's push service does
 * and prints each notification then posted. Run: mvn -q test -Dtest=AppStart [-Dpush='...']
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The Application declared in the manifest, already created by Robolectric.
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Throws if the manifest has no launcher activity.
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs create, start and resume, as a launch does.
        Robolectric.buildActivity(main, launch).setup();
        System.out.println("Started " + app.getClass().getSimpleName() + " and " + main.getSimpleName());
        String push = System.getProperty("push");
        if (push == null)
            return;
        List<Notification> posted = deliverPush(app, push);
        System.out.println("Push delivered: " + push);
        for (Notification n : posted)
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Delivers pushes as Parse's push service does; returns every notification posted so far. */
    static List<Notification> deliverPush(Application app, String... jsons) throws InterruptedException {
        for (String json : jsons)
            app.sendBroadcast(new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE)
                    .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, json).setPackage(app.getPackageName()));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Runs the queued broadcasts.
        shadowOf(getMainLooper()).idle();
        // each image push posts its own notification beside the one group summary
        for (int i = 0; i < 50 && jsons[0].contains("media-url") && manager.getActiveNotifications().length <= jsons.length; i++) {
            Thread.sleep(100); // an image push completes on the main looper later
            shadowOf(getMainLooper()).idle();
        }
        return shadowOf(manager).getAllNotifications();
    }
}
