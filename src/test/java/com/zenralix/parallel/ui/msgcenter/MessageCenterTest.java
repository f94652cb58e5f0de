package com.zenralix.parallel.ui.msgcenter;

import static com.zenralix.parallel.start.MainLooperWait.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenralix.mdremote.service.UserGate;
import com.zenralix.parallel.AppConfigLoader;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.R;
import com.zenralix.parallel.UiCallbackImpl;
import com.zenralix.parallel.ads.PlacementRulesTest;
import com.zenralix.parallel.install.ClonePackagesTest;
import com.zenralix.parallel.start.RealPidProcess;
import com.zenralix.parallel.ui.operatingcenter.OperatingContentDetailsActivity;
import com.zenralix.parallel.ui.operatingcenter.OperatingMessage;
import com.zenralix.parallel.ui.operatingcenter.OperatingMessageStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/**
 * On a fresh install the ad policy's in-app messages are filed, each once; over a clone's
 * screen the floating icon shows, and its tap opens a message and counts it read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealPidProcess.class)
public class MessageCenterTest {
    /** Two messages, the first sent twice. */
    private static final String POLICY = "{\"policyId\":26,\"ttl\":6,\"inAppInfo\":[{\"mid\":1,\"title\":\"Welcome\"},"
            + "{\"mid\":2,\"title\":\"News\"},{\"mid\":1,\"title\":\"Welcome\"}]}";

    @Test
    public void messagesAreFiledOnceAndTheIconOverACloneOpensOne() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final OperatingMessageStore store = new OperatingMessageStore(app);
        UserGate.ensureUserId(app);
        HttpServer server = PlacementRulesTest.servePolicy(POLICY);
        try {
            // As Home starts it.
            Robolectric.buildService(MessageCenterService.class).create().startCommand(0, 1);
            await(() -> store.getOperatingMessages() != null && store.getOperatingMessages().size() == 2);

            // Offline the icon's card is a stored message, not an ad.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            ClonePackagesTest.startEngineReceivers();
            new UiCallbackImpl(DAApp.getInstance()).reportActivityResume(new ComponentName("com.example.msg", "com.example.msg.Main"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
            assertEquals(1, windows.size());
            View icon = windows.get(0).findViewById(R.id.com_zenralix_parallel_float_icon);
            assertEquals(View.VISIBLE, icon.getVisibility());

            long now = SystemClock.uptimeMillis();
            icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent card = shadowOf(app).getNextStartedActivity();
            assertEquals(OperatingContentDetailsActivity.class.getName(), card.getComponent().getClassName());
            // The card shows the message the tap fetched, which has been counted read.
            ActivityController<OperatingContentDetailsActivity> details = Robolectric.buildActivity(OperatingContentDetailsActivity.class, card).create().start();
            assertEquals("Welcome", ((TextView) details.get().findViewById(R.id.tv_jczx_title)).getText().toString());
            // Turned on its side, the card comes back with the same message.
            details.recreate();
            assertEquals("Welcome", ((TextView) details.get().findViewById(R.id.tv_jczx_title)).getText().toString());
            for (OperatingMessage message : store.getOperatingMessages()) {
                assertEquals(message.getInAppInfo().getMid() == 1 ? 1 : 0, message.getReadCount());
            }
        } finally {
            store.deleteAllMessages();
            AppConfigLoader.release();
            server.stop(0);
        }
    }
}
