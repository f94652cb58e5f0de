package com.zenralix.parallel.ui.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;

import com.zenralix.doubleagent.service.DANotificationManager;
import com.zenralix.mdremote.service.UserGate;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.R;
import com.zenralix.parallel.StatisticsClient;
import com.zenralix.parallel.install.AppInstallManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notification manager's switch turns a clone's notifications off in the engine, and on again. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSwitchTest {

    /**
     * The screen as the Home settings popup opens it (Home's onStop drops the cached clone list),
     * the clone's row clicked; the switch as it then shows.
     */
    private static boolean clickRow(Application app, String clone) {
        PackageClient.getInstance(app).clearCache();
        ListView list = Robolectric.buildActivity(NotificationManagementActivity.class,
                new Intent(app, NotificationManagementActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup().get()
                .findViewById(R.id.list);
        int at = 0;
        while (!clone.equals(list.getAdapter().getItem(at))) {
            at++;
        }
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        View row = list.getAdapter().getView(at, null, list);
        return ((SwitchCompat) row.findViewById(R.id.toggle)).isChecked();
    }

    private static int engineState(Application app, String clone) {
        return StatisticsClient.getInstance(app).getCounters(DAApp.getInstance().getMdServerFlag(), false).get(clone);
    }

    @Test
    public void switchTurnsACloneNotificationsOffAndOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserGate.ensureUserId(app);
        String clone = "com.example.chat";
        ManagersTest.cloneApp(app, clone);
        try {
            assertFalse(clickRow(app, clone));
            assertEquals(DANotificationManager.STATE_DISABLED, engineState(app, clone));
            // A new screen reads the state back from the engine: one more click turns it on.
            assertTrue(clickRow(app, clone));
            assertEquals(DANotificationManager.STATE_ENABLED, engineState(app, clone));
        } finally {
            AppInstallManager.getInstance().uninstall(clone, DAApp.getInstance().getMdServerFlag());
            PackageClient.getInstance(app).clearCache();
        }
    }
}
