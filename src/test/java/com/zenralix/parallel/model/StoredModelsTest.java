package com.zenralix.parallel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What a job stores (an install's ad record, the update record, an Intent extra) is read back the same. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoredModelsTest {

    private static AdRecord record() {
        return new AdRecord.Builder().setPageId("15").setPkgName("com.example.app").setPsCid("42")
                .setAppId("a1").setAdSource("7").setEventType("2").setTimeStamp(1000L).build();
    }

    private static void assertSame(AdRecord in, AdRecord out) {
        assertEquals(in.getPageId(), out.getPageId());
        assertEquals(in.getPkgName(), out.getPkgName());
        assertEquals(in.getPsCid(), out.getPsCid());
        assertEquals(in.getAppId(), out.getAppId());
        assertEquals(in.getAdSource(), out.getAdSource());
        assertEquals(in.getEventTime(), out.getEventTime());
        assertEquals(in.timeStamp, out.timeStamp);
        assertEquals("adRecords", out.getCategory());
    }

    @Test
    public void anAdRecordKeptInInstallExtrasIsReadBack() {
        AdRecord in = record();
        JSONObject extras = new JSONObject();
        extras.put("recordInfo", in);
        String stored = extras.toJSONString();

        AdRecord out = JSON.parseObject(stored).getObject("recordInfo", AdRecord.class);
        assertSame(in, out);
        assertEquals("42", out.toHashMap().get("psCid"));
    }

    @Test
    public void anAdRecordCrossesAnIntentParcel() {
        AdRecord in = record();
        Parcel parcel = Parcel.obtain();
        in.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AdRecord out = AdRecord.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertSame(in, out);
    }

    @Test
    public void theSelfUpdateRecordIsReadBack() {
        UpdateInfo in = new UpdateInfo();
        UpdateInfo.ServerInfo server = new UpdateInfo.ServerInfo();
        server.versionCode = 35;
        server.forceUpgrade = true;
        server.downloadSize = 1234L;
        in.setSelfUpdate(server);
        in.setNotifyUpdate(true);

        UpdateInfo out = UpdateInfo.parseJsonString(UpdateInfo.toJsonString(in));
        assertEquals(35, out.getServerInfo().getVersionCode());
        assertTrue(out.getServerInfo().isForceUpgrade());
        assertEquals(1234L, out.getServerInfo().getDownloadSize());
        assertEquals(-1L, out.getDownloadId());
        assertTrue(out.notifyUpdate);
        assertNull(UpdateInfo.parseJsonString(""));
    }
}
