package com.zenralix.parallel;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Ids the code writes as numbers reach the resources they stand for (pins in values/public.xml). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NumericResourceIdsTest {

    @Test
    public void appLockScreenIdsResolve() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // KeyguardSetLockActivity: title texts and their colours, as the pattern is set.
        assertEquals("string/pattern_draw_new", name(res, 2131230903));
        assertEquals("string/pattern_too_short", name(res, 2131230990));
        assertEquals("color/pattern_error", name(res, 2131689504));
        assertEquals("color/pattern_normal", name(res, 2131689505));
        // KeyguardConfirmActivity switches pages with these animations.
        assertEquals("anim/slide_in_right", name(res, 2130968605));
        assertEquals("anim/slide_out_left", name(res, 2130968610));
        // SettingsFragment picks the screen to open by the item's icon id.
        assertEquals("drawable/ic_settings_task_manager", name(res, 2130837946));
        assertEquals("style/Theme.DAppCompat.Dialog", name(res, 2131493415));
    }

    private static String name(Resources res, int id) {
        return res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id);
    }
}
