/*
 * Button handler that hides the crash dialog without any other action.
 */
package com.zenralix.parallel;

import com.zenralix.parallel.widgets.BaseFloatWindow;

final class HideWindowListener implements BaseFloatWindow.WindowButtonClickListener {
    @Override
    public void onClick(BaseFloatWindow window) {
        window.hide();
    }
}
