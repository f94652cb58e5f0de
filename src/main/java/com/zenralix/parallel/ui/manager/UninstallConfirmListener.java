package com.zenralix.parallel.ui.manager;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;

import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.ShortcutHelper;

import java.util.Set;

/**
 * Positive action of the detailed uninstall dialog.
 */
final class UninstallConfirmListener implements DialogInterface.OnClickListener {
    private AppSizeLoadTask owner;
    private PackageInfo packageInfo;

    UninstallConfirmListener(AppSizeLoadTask owner, PackageInfo packageInfo) {
        this.owner = owner;
        this.packageInfo = packageInfo;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DAApp daApp = DAApp.getInstance();
        // Removed as Home removes a clone, so its install record goes with it and Home no longer
        // lists it.
        int flag = AppInstallManager.getInstance().uninstall(owner.fragment.packageName,
                daApp.getMdServerFlag());
        // The shortcut is removed and the package dropped from "launched_package_set" only when
        // the engine removed the clone.
        if (flag > 0) {
            ShortcutHelper.removeAppShortcut(owner.fragment.getActivity(), packageInfo);
            Set<String> packageSet = ConfigPreferences.getInstance().getStringSetWithDefault(
                    "launched_package_set");
            // A null or empty set is not written back.
            if (packageSet != null && packageSet.size() > 0) {
                packageSet.remove(packageInfo.packageName);
                ConfigPreferences.getInstance().putStringSet2(
                        "launched_package_set",
                        packageSet);
            }
        }
        // The button is greyed before the activity closes, so getActivity() must still be non-null
        // here.
        owner.fragment.setButtonEnabled(owner.fragment.uninstallButton, false);
        owner.fragment.getActivity().finish();
    }
}
