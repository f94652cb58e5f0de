package com.zenralix.parallel.ui.tour;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenralix.parallel.R;
import com.zenralix.parallel.ipc.LocalBroadcastClient;
import com.zenralix.parallel.service.GestureService;

/**
 * Teaches the edge swipe: the swipe zones stay on over this screen so the user can try it, and a
 * completed swipe (broadcast "finish_activity_after_granted") closes it.
 */
public class GestureGuideActivity extends Activity implements View.OnClickListener {
    private static volatile boolean shown;

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Whether the guide is on the screen now.
     */
    public static boolean isGestureGuideShown() {
        return shown;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_guide);
        findViewById(R.id.gesture_guide_done).setOnClickListener(this);
        LocalBroadcastClient.getInstance().registerReceiver(finishReceiver, "finish_activity_after_granted");
    }

    @Override
    protected void onResume() {
        super.onResume();
        shown = true;
        GestureService.showDetector(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        shown = false;
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastClient.getInstance().unregisterReceiver(finishReceiver);
    }
}
