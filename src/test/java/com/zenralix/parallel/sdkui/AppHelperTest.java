package com.zenralix.parallel.sdkui;

import static org.junit.Assert.assertEquals;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.Pair2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

    @After
    public void forgetSettings() {
        ReflectionHelpers.setStaticField(ConfigPreferences.class, "instance", null);
    }

    private static PackageInfo app(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        return info;
    }

    @Test
    public void aLabelWithACommaReadsBackBesideItsPackage() {
        Pair2<ArrayList<String>, ArrayList<String>> added = new Pair2<>(new ArrayList<String>(), new ArrayList<String>());
        AppHelper.addLabelPair(added, app("com.example.notes", "Notes, Pro"));
        AppHelper.addLabelPair(added, app("com.example.mail", "Mail"));

        Pair2<ArrayList<String>, ArrayList<String>> loaded = new Pair2<>(new ArrayList<String>(), new ArrayList<String>());
        PackageListAdapter.loadPackageLabels(loaded);
        assertEquals(Arrays.asList("com.example.notes", "com.example.mail"), loaded.first);
        assertEquals(Arrays.asList("Notes, Pro+", "Mail+"), loaded.second);

        // The list screen saves them again; they still read back in pairs.
        PackageListAdapter.savePackageLabels(loaded);
        Pair2<ArrayList<String>, ArrayList<String>> again = new Pair2<>(new ArrayList<String>(), new ArrayList<String>());
        AppHelper.loadLabelPairs(again);
        assertEquals(loaded.first, again.first);
        assertEquals(loaded.second, again.second);
    }
}
