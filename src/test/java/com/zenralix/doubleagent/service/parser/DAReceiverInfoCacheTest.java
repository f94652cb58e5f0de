package com.zenralix.doubleagent.service.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The parser cache hands receivers across processes as parcels: what is written is read back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DAReceiverInfoCacheTest {

    private static DAReceiverInfoCache roundTrip(DAReceiverInfoCache in) {
        Parcel parcel = Parcel.obtain();
        try {
            in.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return DAReceiverInfoCache.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void receiverWithFiltersCrossesAParcel() {
        DAReceiverInfoCache in = new DAReceiverInfoCache();
        in.processName = "com.example.app:push";
        in.componentName = new ComponentName("com.example.app", "com.example.app.BootReceiver");
        IntentFilter boot = new IntentFilter("android.intent.action.BOOT_COMPLETED");
        boot.addAction("android.intent.action.MY_PACKAGE_REPLACED");
        in.intentFilters = new IntentFilter[]{boot};

        DAReceiverInfoCache out = roundTrip(in);

        assertEquals("com.example.app:push", out.processName);
        assertEquals(in.componentName, out.componentName);
        assertEquals(1, out.intentFilters.length);
        assertEquals(2, out.intentFilters[0].countActions());
        assertEquals("android.intent.action.MY_PACKAGE_REPLACED", out.intentFilters[0].getAction(1));
    }

    @Test
    public void receiverWithoutComponentKeepsTheFiltersInPlace() {
        DAReceiverInfoCache in = new DAReceiverInfoCache();
        in.processName = "com.example.app";
        in.intentFilters = new IntentFilter[]{new IntentFilter("com.example.PING")};

        DAReceiverInfoCache out = roundTrip(in);

        assertNull(out.componentName);
        assertEquals("com.example.app", out.processName);
        assertEquals("com.example.PING", out.intentFilters[0].getAction(0));
    }
}
