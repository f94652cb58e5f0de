/*
 * Handles the continue button of the plain uninstall dialog. It asks AppInstallManager to remove
 * the fragment's package, and only a positive result removes the shortcut and the launched-set
 * entry. After that it always disables the uninstall button and closes the activity.
 */
package com.zenralix.parallel.ui.manager;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;

import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.ShortcutHelper;

import java.util.Set;

final class UninstallFallbackListener implements DialogInterface.OnClickListener {
    private AppSizeLoadTask owner;
    private PackageInfo packageInfo;

    UninstallFallbackListener(AppSizeLoadTask owner, PackageInfo packageInfo) {
        this.owner = owner;
        this.packageInfo = packageInfo;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int flag = AppInstallManager.getInstance().uninstall(owner.fragment.packageName,
                DAApp.getInstance().getMdServerFlag());
        // The engine's removal gates shortcut removal and the pruning of "launched_package_set".
        if (flag > 0) {
            ShortcutHelper.removeAppShortcut(owner.fragment.getActivity(), packageInfo);
            Set<String> packageSet = ConfigPreferences.getInstance().getStringSetWithDefault(
                    "launched_package_set");
            // The set is written back only when it had entries; removing a name that is not in it
            // leaves it unchanged.
            if (packageSet != null && packageSet.size() > 0) {
                packageSet.remove(packageInfo.packageName);
                ConfigPreferences.getInstance().putStringSet2(
                        "launched_package_set", packageSet);
            }
        }
        // Runs whatever flag was returned, so a failed removal still closes the screen.
        owner.fragment.setButtonEnabled(owner.fragment.uninstallButton, false);
        owner.fragment.getActivity().finish();
    }
}
