package com.zenralix.parallel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.zenralix.parallel.widgets.BaseFloatWindow;
import com.zenralix.parallel.widgets.FloatDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The crash dialog over a clone (UiCallbackImpl): its button closes the window, and the dismiss
 * report reads which button did it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CrashFloatDialogTest {

    private static void findButtons(View view, List<Button> out) {
        if (view instanceof Button) {
            out.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findButtons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void okButtonHidesTheWindowAndTheDismissSeesHow() {
        Application app = RuntimeEnvironment.getApplication();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        final String[] closedBy = new String[1];
        FloatDialog dialog = FloatDialog.show(app, "The app stopped; update it", "OK",
                new OkHideClickListener(), null, null, new BaseFloatWindow.FloatWindowDismissListener() {
                    @Override
                    public void onDismiss(BaseFloatWindow window) {
                        closedBy[0] = ((FloatDialog) window).getCloseMethod();
                    }
                });
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        assertEquals(1, views.size());
        List<Button> buttons = new ArrayList<Button>();
        findButtons(views.get(0), buttons);
        // With no negative text only the OK button is there.
        assertEquals(1, buttons.size());

        buttons.get(0).performClick();

        assertFalse(dialog.isShowing());
        assertEquals(0, ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size());
        assertEquals("positive", closedBy[0]);
    }
}
