/*
 * Hides the dialog, then runs DAApp.restartTask on a fresh thread instead of inside the click
 * handler.
 */
package com.zenralix.parallel;

import com.zenralix.parallel.widgets.BaseFloatWindow;

final class RestartAppClickListener implements BaseFloatWindow.WindowButtonClickListener {
    @Override
    public void onClick(BaseFloatWindow window) {
        window.hide();
        new Thread(DAApp.restartTask).start();
    }
}
