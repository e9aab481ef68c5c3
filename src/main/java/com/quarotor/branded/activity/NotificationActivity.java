package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.parsepush.ParseReceiver;

/** Target of a tapped push notification: hands the push to ParseReceiver as a push open. */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The push-open intent carries all of this intent's extras, push data included.
        new ParseReceiver().onReceive(this, new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN).putExtras(getIntent()));
        // Finishes at once, so this activity never stays on screen.
        finish();
    }
}
