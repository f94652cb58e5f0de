package com.zenralix.parallel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenralix.parallel.ConfigStore;
import com.zenralix.parallel.R;
import com.zenralix.parallel.model.SettingsItem;
import com.zenralix.parallel.start.AppStart;
import com.zenralix.parallel.start.RealPidProcess;
import com.zenralix.parallel.ui.keyguard.KeyguardSettingActivity;
import com.zenralix.parallel.ui.manager.NotificationManagementActivity;
import com.zenralix.parallel.ui.manager.StorageManagementActivity;
import com.zenralix.parallel.service.GestureService;
import com.zenralix.parallel.service.SwipeDetectZone;
import com.zenralix.parallel.ui.tour.SplashActivity;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.PermissionUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Home's settings popup and the screens its rows open; the settings screen, opened as the home
 * menu opens it, and the screens its rows open: the swipe gesture switch and the feedback form,
 * which posts to the configured server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The stored settings (and the running lock service) outlive the test's app: later tests start without them. */
    @After
    public void forgetSettings() {
        ReflectionHelpers.setStaticField(ConfigPreferences.class, "instance", null);
    }

    @Test
    public void gestureSwitchOnShowsTheEdgeZonesAndASwipeOpensTheApp() {
        Activity gesture = openFromSettings(2130837861);
        assertFalse(ConfigPreferences.getInstance().getBooleanWithDefault("swipe_gesture_switcher"));
        SwitchCompat toggle = (SwitchCompat) gesture.findViewById(R.id.toggle);
        ((View) toggle.getParent()).performClick();
        assertTrue(ConfigPreferences.getInstance().getBooleanWithDefault("swipe_gesture_switcher"));

        // Opened again, the switch shows what was stored.
        Activity again = openFromSettings(2130837861);
        assertTrue(((SwitchCompat) again.findViewById(R.id.toggle)).isChecked());

        // With overlays allowed, the service the switch starts shows the edge zones (both edges by default).
        ShadowSettings.setCanDrawOverlays(true);
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(GestureService.class, next).create().startCommand(0, 1);
        }
        List<SwipeDetectZone> zones = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof SwipeDetectZone) {
                zones.add((SwipeDetectZone) view);
            }
        }
        assertEquals(4, zones.size());

        // A swipe from the bottom-left corner far enough into the screen completes the panel, which opens the app.
        SwipeDetectZone zone = zones.get(0);
        int height = app.getResources().getDisplayMetrics().heightPixels;
        zone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, height - 5, 0));
        zone.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, height - 100, 0));
        zone.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 250, height / 3, 0));
        zone.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 250, height / 3, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertTrue(Arrays.asList(HomeActivity.class.getName(), SplashActivity.class.getName()).contains(opened.getComponent().getClassName()));
        assertEquals("gesture", opened.getStringExtra("com.zenralix.parallel.EXTRA_LAUNCH_SOURCE"));
    }

    @Test
    public void feedbackIsPostedAnEmptyOneIsNotAndAFailedOneCanBeSentAgain() throws Exception {
        final List<String> posted = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                posted.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                // The first report meets a server error.
                byte[] out = "{\"status\":1}".getBytes("UTF-8");
                exchange.sendResponseHeaders(posted.size() == 1 ? 500 : 200, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            }
        });
        server.start();
        try {
            ConfigPreferences.getInstance().putString(ConfigStore.KEY_SERVER_BASE_URL,
                    "http://127.0.0.1:" + server.getAddress().getPort());
            Activity feedback = openFromSettings(2130837940);
            View send = feedback.findViewById(R.id.feedback_send);

            send.performClick();
            assertEquals(feedback.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
            assertTrue(posted.isEmpty());

            ((EditText) feedback.findViewById(R.id.feedback_content)).setText("The clone closes at start");
            ((EditText) feedback.findViewById(R.id.feedback_email)).setText("user@example.com");
            send.performClick();
            awaitAnswer(send);
            assertEquals(feedback.getString(R.string.feedback_send_failed), ShadowToast.getTextOfLatestToast());
            assertFalse(feedback.isFinishing());

            send.performClick();
            awaitAnswer(send);
            assertEquals(feedback.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
            assertTrue(feedback.isFinishing());
            assertEquals(2, posted.size());
            assertTrue(posted.get(1).startsWith("/feedback "));
            JSONObject report = JSON.parseObject(posted.get(1).substring("/feedback ".length()));
            assertEquals("The clone closes at start", report.getString("content"));
            assertEquals("user@example.com", report.getString("contact"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    @Config(shadows = RealPidProcess.class)
    public void eachRowOfHomesMenuOpensItsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtils.allPermissions);
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ConfigPreferences.getInstance().putBoolean("has_show_guide_page", true);
        AppStart.startEngineProcess(app);
        Activity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();

        // The toolbar's settings item opens the popup afresh each time; each row is tapped once.
        List<String> opened = new ArrayList<>();
        for (int row = 0; ; row++) {
            home.findViewById(R.id.menu_settings).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView rows = (RecyclerView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.listview_settings);
            if (row == rows.getAdapter().getItemCount()) {
                break;
            }
            rows.findViewHolderForAdapterPosition(row).itemView.performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            opened.add(next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString());
        }
        assertEquals(Arrays.asList(StorageManagementActivity.class.getName(), SettingsActivity.class.getName(),
                KeyguardSettingActivity.class.getName(), NotificationManagementActivity.class.getName(),
                SpeedModeSettingsActivity.class.getName(), app.getString(R.string.url_help_center),
                app.getString(R.string.url_privacy_policy)), opened);
    }

    /** Waits until the send button, turned off while the report is out, is on again or its screen closes. */
    private static void awaitAnswer(View send) throws InterruptedException {
        Activity activity = (Activity) send.getContext();
        long deadline = System.currentTimeMillis() + 10000;
        while (!send.isEnabled() && !activity.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Opens settings as the home menu does, taps the row with the given icon, opens what it starts. */
    private static Activity openFromSettings(int icon) {
        Application app = RuntimeEnvironment.getApplication();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.list);
        View row = null;
        for (int i = 0; row == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View view = list.findViewHolderForAdapterPosition(i).itemView;
            Object item = view.getTag();
            if (item instanceof SettingsItem && ((SettingsItem) item).getIconRes() == icon) {
                row = view;
            }
        }
        row.performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        Activity opened = Robolectric.buildActivity(activityClass(next), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

}
