/*
 * Log listener that overrides only the package-installed and user-package-added callbacks; each
 * override just puts the package name in a local array and returns.
 */
package com.zenralix.parallel.ui.operatingcenter;

import com.zenralix.parallel.NoOpLogListener;

final class OperatingListenerAdapter extends NoOpLogListener {
    OperatingListenerAdapter() {
    }

    @Override
    public final void onPackageInstalled(String str) {
        Object[] objArr = { str };
    }

    @Override
    public final void onUserPackageAdded(int i, String str, boolean z) {
        Object[] objArr = { str };
    }
}
