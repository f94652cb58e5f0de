package com.zenralix.parallel.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.content.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The app's list loaders keep their last result: a start hands it out again instead of reloading. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AbstractResultLoaderTest {

    @Test
    public void resultKeptWhileStoppedIsHandedOutOnStartWithoutANewLoad() {
        AbstractResultLoader<String> loader = new AbstractResultLoader<String>(RuntimeEnvironment.getApplication()) {
            @Override
            public String loadInBackground() {
                return "fresh";
            }
        };
        final List<String> delivered = new ArrayList<String>();
        loader.registerListener(0, new Loader.OnLoadCompleteListener<String>() {
            @Override
            public void onLoadComplete(Loader<String> l, String data) {
                delivered.add(data);
            }
        });

        loader.deliverResult("cached");
        assertTrue(delivered.isEmpty());

        loader.startLoading();
        assertEquals(1, delivered.size());
        assertEquals("cached", delivered.get(0));
        // No load was started, so there is none to cancel.
        assertFalse(loader.cancelLoad());
    }
}
