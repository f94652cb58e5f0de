package com.zenralix.parallel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.zenralix.parallel.multiprocesspreferences.provider.MultiProcessDataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Preferences written through one view reach another through the app's preferences provider. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MultiProcessSharedPreferencesTest {
    private SharedPreferences writer;
    private SharedPreferences reader;

    /** Two views of one preferences file, as two processes of the app hold them. */
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MultiProcessDataProvider.class, "com.vapp.aide.intl.multiprocess_preferences");
        writer = new MultiProcessSharedPreferences(app, "settings");
        reader = new MultiProcessSharedPreferences(app, "settings");
    }

    @Test
    public void valuesAndChangesReachAnotherView() {
        final List<String> changed = new ArrayList<>();
        // Held here: the preferences keep their listeners weakly.
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                changed.add(key);
            }
        };
        reader.registerOnSharedPreferenceChangeListener(listener);

        writer.edit().putInt("count", 3).putStringSet("apps", new HashSet<>(Arrays.asList("a", "b")))
                .putString("gone", "x").commit();
        writer.edit().putString("gone", null).commit();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, reader.getInt("count", 0));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), reader.getStringSet("apps", null));
        assertFalse(reader.contains("gone"));
        assertTrue(changed.contains("count"));
    }

    @Test
    public void putsAfterAClearInTheSameEditAreKept() {
        writer.edit().putInt("old", 1).commit();
        writer.edit().clear().putInt("new", 2).commit();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, reader.getInt("new", 0));
        assertFalse(reader.contains("old"));
    }
}
