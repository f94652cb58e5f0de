package com.zenralix.parallel.sdkui;

import static org.junit.Assert.assertEquals;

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
public class PackageListAdapterTest {

    @After
    public void forgetSettings() {
        ReflectionHelpers.setStaticField(ConfigPreferences.class, "instance", null);
    }

    @Test
    public void savedLabelsWithACommaReadBackBesideTheirPackages() {
        Pair2<ArrayList<String>, ArrayList<String>> saved = new Pair2<>(
                new ArrayList<>(Arrays.asList("com.example.notes", "com.example.mail")),
                new ArrayList<>(Arrays.asList("Notes, Pro+", "Mail+")));
        PackageListAdapter.savePackageLabels(saved);

        Pair2<ArrayList<String>, ArrayList<String>> loaded = new Pair2<>(new ArrayList<String>(), new ArrayList<String>());
        PackageListAdapter.loadPackageLabels(loaded);
        assertEquals(saved.first, loaded.first);
        assertEquals(saved.second, loaded.second);
    }
}
