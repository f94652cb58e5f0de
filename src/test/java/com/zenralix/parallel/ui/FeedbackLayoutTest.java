package com.zenralix.parallel.ui;

import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.zenralix.parallel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The feedback screen (J13) shows its layout and views by the numbers FeedbackActivity writes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FeedbackLayoutTest {

    @Test
    public void numbersFeedbackActivityWritesResolveToItsLayoutAndViews() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Theme_AppCompat_Light_NoActionBar);

        View root = LayoutInflater.from(context).inflate(2130903158, null);

        assertTrue(root.findViewById(2131558642) instanceof Toolbar);
        assertTrue(root.findViewById(2131558899) instanceof ViewPager);
        assertTrue(root.findViewById(2131558898) instanceof TabLayout);
    }
}
