/*
 * OK-button handler that only hides the floating window it belongs to.
 */
package com.zenralix.parallel;

import com.zenralix.parallel.widgets.BaseFloatWindow;

final class OkHideClickListener implements BaseFloatWindow.WindowButtonClickListener {
    @Override
    public void onClick(BaseFloatWindow window) {
        window.hide();
    }
}
