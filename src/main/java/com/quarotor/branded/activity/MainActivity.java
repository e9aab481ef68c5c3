/*
 * Activity with no behaviour of its own; a tapped push opens it.
 */
package com.quarotor.branded.activity;

import android.app.Activity;

public class MainActivity extends Activity {
}
