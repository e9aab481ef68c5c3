/*
 * Checks how Parse push payloads become notifications, using AppStart.deliverPush to broadcast
 * each JSON payload and collect what was posted. The cases cover a text push and payloads missing
 * a title or an alert. They also cover image pushes whose picture loads, whose load is cancelled
 * or fails, and a chat push while the chat-screen flag is set. The last case follows a tap through
 * NotificationActivity to MainActivity and checks the analytics it logs. Parse is reset after
 * every test.
 */
package com.quarotor.branded;

import static com.quarotor.branded.AppStart.deliverPush;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;

import com.parse.ParseReset;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.parsepush.ParseReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken from this test's application, which Robolectric builds anew for each test.
     */
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @After
    public void disconnectParse() {
        ParseReset.reset();
    }

    @Test
    public void pushPostsSummaryAndChildInChannel() throws Exception {
        List<Notification> posted = deliverPush(app, "{\"title\":\"Hi\",\"alert\":\"Hello\"}");
        // The group summary under ParseReceiver.NOTIFICATION_ID plus the push's own notification.
        assertEquals(2, posted.size());
        Notification summary = shadowOf(manager).getNotification(ParseReceiver.NOTIFICATION_ID);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        for (Notification n : posted) {
            assertEquals("branded_notification_channel", n.getChannelId());
            assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void missingTitleOrAlert() throws Exception {
        // A push with a title but no alert posts nothing at all.
        assertEquals(0, deliverPush(app, "{\"title\":\"Hi\"}").size());
        // With only an alert, the title falls back to Branded Radio.
        assertEquals("Branded Radio", deliverPush(app, "{\"alert\":\"Hello\"}").get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void imagePushShowsPictureAndFailedOrCancelledImageFallsBackToText() throws Exception {
        // A real 8x8 PNG in the cache directory, so the image loader can decode it from a file
        // URL.
        File png = new File(app.getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String push = "{\"alert\":\"Pic\",\"media-url\":\"file://" + png + "\"}";
        deliverPush(app, push, push); // the same image loading twice cancels one load
        StatusBarNotification[] active = manager.getActiveNotifications();
        // The summary plus one notification for each of the two pushes; the cancelled load still
        // posts one.
        assertEquals(3, active.length);
        // At least one of them carries the decoded picture.
        assertTrue(Arrays.stream(active).anyMatch(s -> s.getNotification().extras.getParcelable(Notification.EXTRA_PICTURE) != null));
        // Cleared so deliverPush's wait loop counts from zero; that loop ends once more
        // notifications are active than pushes sent.
        manager.cancelAll();
        // A file URL with nothing behind it makes the image load fail.
        Notification n = deliverPush(app, "{\"alert\":\"Lost\",\"media-url\":\"file:///no/such/image.png\"}").get(0);
        assertNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        // The failed image leaves a text-only big style whose text is the alert.
        assertEquals("Lost", n.extras.getString(Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void chatPushOnChatScreenGoesToChat() throws Exception {
        // With the flag set, a chat push goes to the open chat and posts no notification.
        BrandedApplication.getContext().setOnChatScreen(true);
        assertEquals(0, deliverPush(app, "{\"alert\":\"Hi\",\"url\":\"app://chat/Show%20Name\"}").size());
        // Index 1, because index 0 is the push broadcast that deliverPush itself sent.
        Intent message = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals(ParseReceiver.ACTION_RESP_MESSAGE, message.getAction());
        assertEquals("Show Name", message.getStringExtra("deepLinkShowName"));
    }

    @Test
    public void tapOpensMainActivityAndLogsTap() throws Exception {
        // 120 characters, longer than the message logged for the tap.
        String alert = "x".repeat(120);
        // Sending the content intent simulates the tap; Robolectric records the started activity
        // instead of launching it.
        deliverPush(app, "{\"alert\":\"" + alert + "\",\"url\":\"app://chat/Show\"}").get(0).contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        // Creating NotificationActivity passes the push on as a push open, which must start
        // MainActivity.
        Robolectric.buildActivity(NotificationActivity.class, tap).create();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
        assertTrue(main.getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA).contains(alert));
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertTrue(events.get(0).msg.startsWith("push_notification_tap"));
        // The logged message is cut to 97 characters: 97 x's followed directly by a comma or a
        // closing brace.
        assertTrue(events.get(0).msg.matches(".*message=x{97}[,}].*"));
        // The chat url in the payload also yields a live_chat event, logged after the tap event.
        assertTrue(events.get(1).msg.startsWith("live_chat"));
    }
}
