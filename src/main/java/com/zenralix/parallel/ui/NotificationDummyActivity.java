package com.zenralix.parallel.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started with CLEAR_TASK to empty the app's task under a notification or ad launch; it shows
 * nothing and closes at once.
 */
public class NotificationDummyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
