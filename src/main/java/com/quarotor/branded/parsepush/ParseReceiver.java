/*
 * Turns Parse push payloads into actions the user sees. On receipt, a chat link that arrives while
 * the chat screen is open is passed on as an in-app broadcast. Any other push that has an alert
 * becomes a system notification, optionally with a downloaded picture. On open, the tap is logged
 * to Firebase Analytics and MainActivity is launched with the push extras. Both handlers read the
 * JSON stored under KEY_PUSH_DATA and do nothing if it is absent or fails to parse.
 */
package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {
    /**
     * Fixed id of the group summary, so each new push re-posts the same summary instead of adding
     * another; individual pushes get random ids from 1000 to 9998.
     */
    public final static int NOTIFICATION_ID = 888888;
    /**
     * Set on both the summary and the child notification so the system bundles them together.
     */
    public final static String NOTIFICATION_GROUP_KEY = "com.quarotor.jackfm929.NOTIFICATION_GROUP";
    /**
     * Action of the broadcast sent instead of a notification when a chat push arrives while the
     * chat screen is open; since CATEGORY_DEFAULT is added, a listening filter must declare that
     * category to match.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        String url, alertMessage, pushStatusId;
        // A malformed payload throws at the JSON parse and is caught below, so the tap then opens
        // nothing.
        if (intent != null && intent.getExtras() != null && intent.getStringExtra(KEY_PUSH_DATA) != null) {
            try {
                JSONObject data = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
                url = data.optString("url");
                alertMessage = data.optString("alert");
                pushStatusId = data.optString("pushStatusId");
                if (url != null && alertMessage != null) {
                    // Tap event parameters are the message and url (each passed through
                    // Utility.truncate with a limit of 97), a fixed source, and alert_id only when
                    // pushStatusId is non-empty.
                    Bundle bundle = new Bundle();
                    bundle.putString("message", Utility.truncate(alertMessage, 97));
                    bundle.putString("url", Utility.truncate(url, 97));
                    bundle.putString("source", "push_notification");
                    if (pushStatusId != null && !pushStatusId.isEmpty())
                        bundle.putString("alert_id", pushStatusId);
                    FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", bundle);
                    // A tapped chat link also logs a live_chat entry event; a fresh bundle keeps
                    // the tap parameters out of it.
                    if (url.startsWith("app://chat")) {
                        bundle = new Bundle();
                        bundle.putString("action", "entry");
                        bundle.putString("origin", "message push");
                        FirebaseAnalytics.getInstance(context).logEvent("live_chat", bundle);
                    }
                }
                System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");
                // Extras are copied whole so MainActivity receives the same payload under
                // KEY_PUSH_DATA.
                Intent intentToLaunch = new Intent(context, MainActivity.class);
                if (intent.getExtras() != null) {
                    intentToLaunch.putExtras(intent.getExtras());
                }
                // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP
                // reuses a MainActivity already in the task and closes activities above it.
                intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intentToLaunch);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.getStringExtra(KEY_PUSH_DATA) != null) {
            try {
                JSONObject data = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
                System.out.println("PUSH RECEIVED");
                // App-wide flag that decides whether a chat push goes to the open chat screen
                // instead of raising a notification.
                boolean inChatScreen = BrandedApplication.getContext().isOnChatScreen();
                String url = data.optString("url");
                if (url != null && url.startsWith("app://chat") && inChatScreen) {
                    Intent msgrcv = new Intent();
                    msgrcv.setAction(ACTION_RESP_MESSAGE);
                    msgrcv.addCategory(Intent.CATEGORY_DEFAULT);
                    String[] splitUrl = url.split("app://");
                    String urlPlatform = splitUrl[1];
                    String[] deepList = urlPlatform.split("/");
                    if (deepList.length > 1 && !deepList[1].isEmpty()) {
                        String chatShowName = deepList[1];
                        try {
                            chatShowName = URLDecoder.decode(chatShowName, "UTF-8");
                            msgrcv.putExtra("deepLinkShowName", chatShowName);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // No notification is shown for this push; it is handled only by whatever
                    // listens for ACTION_RESP_MESSAGE.
                    context.sendBroadcast(msgrcv);
                } else {
                    final String title, message, pushSound, mediaUrl;
                    // customSound: the push asks for a sound; defaultSound: it is not the bundled push sound
                    boolean customSound = false, defaultSound = true;
                    // getString is only reached after has, so a missing key gives null instead of
                    // an exception; a missing alert means no notification at all.
                    title = data.has("title") ? data.getString("title") : null;
                    message = data.has("alert") ? data.getString("alert") : null;
                    pushSound = data.has("sound") ? data.getString("sound") : null;
                    // Example: sound push-sound.wav gives customSound true and defaultSound false
                    // (bundled sound); sound ding.caf gives both true (system default); no sound
                    // leaves customSound false (vibrate only).
                    if (pushSound != null) {
                        customSound = true;
                        defaultSound = !pushSound.equals("push-sound.wav");
                    }
                    if (data.has("media-url")) {
                        // The picture is decoded as ARGB_8888 and cached on disk by Universal
                        // Image Loader.
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .bitmapConfig(Bitmap.Config.ARGB_8888)
                                .cacheOnDisk(true)
                                .build();
                        mediaUrl = data.getString("media-url");
                        // Effectively final copies, because the anonymous listener cannot capture
                        // the sound flags, which are reassigned above.
                        final boolean finalCustomSound = customSound;
                        final boolean finalDefaultSound = defaultSound;
                        // The load is asynchronous, so the notification is posted later from the
                        // listener, not during onPushReceive.
                        ImageLoader.getInstance()
                                .loadImage(mediaUrl, options, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        // A failed, cancelled or empty image load still produces a text-only
                                        // notification, as long as the push carries an alert.
                                        if (loadedImage != null) {
                                            if (message != null) {
                                                generateNotification(context, intent, title, message, loadedImage, finalCustomSound, finalDefaultSound);
                                            }
                                        } else {
                                            if (message != null)
                                                generateNotification(context, intent, title, message, null, finalCustomSound, finalDefaultSound);
                                        }
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        // Failure and cancellation reuse the null-bitmap path of
                                        // onLoadingComplete.
                                        onLoadingComplete(imageUri, view, null);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        onLoadingComplete(imageUri, view, null);
                                    }
                                });
                    } else if (message != null) {
                        // Without media-url, the notification is posted at once, and only if the
                        // push has an alert.
                        generateNotification(context, intent, title, message, null, customSound, defaultSound);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts one child notification per push and, on Android 7.0 and later, a group summary. Both
     * share content, style, sound settings and the tap intent, which opens NotificationActivity
     * with the original push extras.
     */
    private void generateNotification(final Context context, Intent intent, String title, String message, Bitmap image, boolean customSound, boolean defaultSound) {
        Random random = new Random();
        PendingIntent pendingIntent;
        Intent intentToLaunch = new Intent(context, NotificationActivity.class);
        if (intent.getExtras() != null) {
            intentToLaunch.putExtras(intent.getExtras());
        }
        // Restricts the launch intent to this app's package.
        intentToLaunch.setPackage(context.getPackageName());
        // A random request code from 999 to 9997 gives each push its own PendingIntent. That way
        // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier push that is still
        // visible, unless two codes happen to match.
        int uniqueRequestCode = random.nextInt(9000 - 1) + 999;
        // FLAG_IMMUTABLE exists from API 23 and is required for apps targeting Android 12 or
        // higher; older versions get only FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, uniqueRequestCode, intentToLaunch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, uniqueRequestCode, intentToLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Falls back to the app name when the push has no title.
        title = title == null ? context.getResources().getString(R.string.app_name) : title;
        // On Android 8.0 and later, the channel branded_notification_channel must already exist or
        // the system does not show the notification.
        NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title)
                .setContentText(message)
                .setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationCompat.Builder pushBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY);
        if (image != null) {
            summaryBuilder.setLargeIcon(image);
            // bigLargeIcon(null) hides the thumbnail when the notification is expanded, so the
            // picture is not shown twice.
            summaryBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon(null));
            pushBuilder.setLargeIcon(image);
            pushBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon(null));
        } else {
            // Without an image, BigTextStyle lets a long alert expand beyond one line.
            summaryBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            pushBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }
        SharedPreferences sharedPref = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        boolean pushSounds = true;
        // PushSounds counts as on when it was never stored; once stored, its value is used as is.
        if (sharedPref.contains("PushSounds")) {
            pushSounds = sharedPref.getBoolean("PushSounds", false);
        }
        // On Android 8.0 and later, sound and vibration come from the channel, so these builder
        // settings take effect only on older versions.
        if (pushSounds) {
            // "push-sound.wav" plays the bundled raw push_sound, another sound name the system
            // default sound, and no sound vibrates only.
            if (customSound && !defaultSound) {
                summaryBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
                pushBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
            } else if (customSound && defaultSound) {
                summaryBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                pushBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            } else {
                summaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                pushBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
        } else {
            // With push sounds turned off, only vibration is requested, whatever the payload asks
            // for.
            summaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            pushBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }
        // A repeated id replaces the notification of an earlier push instead of adding a new one.
        int pushId = random.nextInt(9000 - 1) + 1000;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The summary is posted only from Android 7.0, where grouped notifications are bundled
            // under it; on older versions each push appears on its own.
            notificationManager.notify(NOTIFICATION_ID, summaryBuilder.build());
        }
        notificationManager.notify(pushId, pushBuilder.build());
    }
}
