package com.zenralix.parallel.service.statusbar.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenralix.doubleagent.service.DAActivityManager;
import com.zenralix.doubleagent.service.statusbar.DAStatusBarService;
import com.zenralix.mdremote.service.UserGate;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.NotificationHelper;
import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.ui.manager.ManagersTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The host's summary notification opens the panel of a clone's notifications; a tap on a row opens that one. */
@RunWith(RobolectricTestRunner.class)
public class DANotificationPanelTest {
    private static final String CLONE = "com.example.chat";

    /** A message notification as the clone builds it; its tap sends the action. */
    private static Notification message(Context context, long when, String title, String text, String action) {
        return new Notification.Builder(context, "messages").setSmallIcon(android.R.drawable.sym_action_chat).setWhen(when)
                .setContentTitle(title).setContentText(text).setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    private static void texts(View view, List<String> into) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    @Test
    public void rowsShowTheClonesNotificationsAndATapOpensOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserGate.ensureUserId(app);
        int user = DAApp.getInstance().getMdServerFlag();
        // As the :mdserver process starts: the host's notification follows the clones' ones.
        NotificationHelper.init(DAApp.getInstance());
        ManagersTest.cloneApp(app, CLONE);
        DAActivityManager engine = DAActivityManager.getInstance(app);
        try {
            // The clone's posts, as its notification hook hands them to the engine.
            engine.getNotification(user, CLONE, 1, null, message(app, 1000, "Ann", "Lunch at one?", "open.ann"), null, null);
            engine.getNotification(user, CLONE, 2, null, message(app, 2000, "Bob", "Call me", "open.bob"), null, null);

            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification summary = shadowOf(manager).getAllNotifications().get(0);
            Intent open = shadowOf(summary.contentIntent).getSavedIntent();
            DANotificationPanel panel = Robolectric.buildActivity(DANotificationPanel.class, open).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = (RecyclerView) panel.getContentFragment().getView();
            List<String> shown = new ArrayList<>();
            texts(list, shown);
            // Newest first, each with its title and text.
            assertEquals(Arrays.asList("Bob", "Call me", "Ann", "Lunch at one?"), shown);

            ((ViewGroup) list.getChildAt(1)).getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals("open.ann", sent.get(sent.size() - 1).getAction());
            // The tapped notification cancels itself: its record and its row go.
            assertEquals(1, DAStatusBarService.getInstance(app).getActiveNotifications().size());
            assertEquals(1, list.getAdapter().getItemCount());
        } finally {
            engine.clearNotifications(user, CLONE);
            AppInstallManager.getInstance().uninstall(CLONE, user);
        }
    }
}
