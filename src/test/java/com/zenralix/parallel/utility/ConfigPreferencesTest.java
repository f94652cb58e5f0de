package com.zenralix.parallel.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The app's settings: a change reaches the key listeners, and unset keys read as their type's default. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigPreferencesTest {

    @Before
    public void freshInstance() {
        ReflectionHelpers.setStaticField(ConfigPreferences.class, "instance", null);
    }

    @Test
    public void aWrittenKeyIsToldToListenersUntilRemoved() {
        final List<String> told = new ArrayList<>();
        ConfigPreferences.KeyChangeListener listener = new ConfigPreferences.KeyChangeListener() {
            @Override
            public void onKeyChanged(ConfigPreferences.PreferenceKey<?> key) {
                told.add(key.getKey());
            }
        };
        ConfigPreferences prefs = ConfigPreferences.getInstance();
        prefs.addKeyChangeListener(listener);
        prefs.putBoolean2("swipe_gesture_switcher", true);
        assertEquals(1, told.size());
        assertTrue(new ConfigPreferences.PreferenceKey<>(told.get(0)).equalsKey("swipe_gesture_switcher"));
        assertTrue(prefs.getBooleanWithDefault("swipe_gesture_switcher"));

        prefs.removeKeyChangeListener(listener);
        prefs.putString("last_added_package", "com.example.app");
        assertEquals(1, told.size());
    }

    @Test
    public void unsetKeysReadAsTheirTypesDefaultAndSetsComeBackAsCopies() {
        ConfigPreferences prefs = ConfigPreferences.getInstance();
        assertTrue(prefs.getStringSetWithDefault("offer_apps").isEmpty());
        assertEquals(0L, prefs.getLongWithDefault("interstitial_ad_last_show_time"));
        assertEquals("", prefs.getStringWithDefault("app_lock_key"));
        assertEquals(0, prefs.getIntWithDefault("homepage_launch_count"));

        Set<String> launched = prefs.getStringSetWithDefault("launched_package_set");
        launched.add("com.example.app");
        prefs.putStringSet("launched_package_set", launched);
        Set<String> again = prefs.getStringSet("launched_package_set");
        again.remove("com.example.app");
        prefs.putStringSet("launched_package_set", again);
        assertTrue(prefs.getStringSet("launched_package_set").isEmpty());
    }

    @Test
    public void editingAnUnsetKeysSetLeavesItsDefaultEmpty() {
        ConfigPreferences prefs = ConfigPreferences.getInstance();
        // The cleaner adds the foreground app to the white list it read, without storing it.
        prefs.getStringSetWithDefault("clean_parallel_space_white_list").add("com.example.app");
        assertTrue(prefs.getStringSetWithDefault("clean_parallel_space_white_list").isEmpty());
    }
}
