package com.zenralix.doubleagent.client.badger;

import android.content.ContentValues;

import com.zenralix.doubleagent.client.DAClient;
import com.zenralix.doubleagent.client.LocalActivityService;

/**
 * Handles badge updates that launchers receive as content-provider writes rather than broadcasts.
 */
public class LauncherProviderBadger {
    /**
     * Applies the same rules as abstractBadger.getBadgeInfo. The model must be non-null.
     */
    public static void flattenBagerModel(BadgerModel model) {
        String packageName = model.getPackageName();
        String className = model.getClassName();
        if (packageName != null && className != null && className.startsWith(".")) {
            model.setClassName(packageName + className);
        } else if (packageName == null || packageName.length() <= 0) {
            if (className != null) {
                int pos = className.indexOf('/');
                if (pos >= 0 && pos + 1 < className.length()) {
                    String packageNameSplit = className.substring(0, pos);
                    String classNameSplit = className.substring(pos + 1);
                    String actualClassname;
                    if (classNameSplit.length() > 0 && classNameSplit.charAt(0) == '.') {
                        actualClassname = packageNameSplit + classNameSplit;
                    } else {
                        actualClassname = classNameSplit;
                    }
                    model.setPackageName(packageNameSplit);
                    model.setClassName(actualClassname);
                }
            }
        }
    }

    /**
     * A null model is ignored. Names are flattened before reporting so that the package and class
     * are split out.
     */
    static void processBadgerUpdate(BadgerModel model) {
        if (model != null) {
            flattenBagerModel(model);
            LocalActivityService.getInstance().reportBadgerPackage(DAClient.getVUid(),
                    model.getPackageName(), model.getClassName(), model.getBadgerCount());
        }
    }

    public static class SamsungHomeBadger implements IShortcutProviderBadger {

        @Override
        public void updateBadgerInfo(ContentValues values) {
            if (values != null) {
                BadgerModel model = new BadgerModel();
                model.setPackageName(values.getAsString("package"));
                model.setClassName(values.getAsString("class"));
                // getAsInteger yields null when the key is absent.
                model.setBadgerCount(values.getAsInteger("badgecount"));
                processBadgerUpdate(model);
            }
        }

    }

    public static class HuaweiHomeBadger implements IShortcutProviderBadger {

        @Override
        public void updateBadgerInfo(ContentValues values) {
            if (values != null) {
                BadgerModel model = new BadgerModel();
                model.setPackageName(values.getAsString("package"));
                model.setClassName(values.getAsString("class"));
                model.setBadgerCount(values.getAsInteger("badgecount"));
                processBadgerUpdate(model);
            }
        }

    }

    public static class NovaHomeBadger implements IShortcutProviderBadger {

        @Override
        public void updateBadgerInfo(ContentValues values) {
            if (values != null) {
                BadgerModel model = new BadgerModel();
                // Nova supplies only a "tag", so it becomes the class name. Flattening then splits
                // it if it has the "pkg/cls" form.
                model.setClassName(values.getAsString("tag"));
                model.setBadgerCount(values.getAsInteger("count"));
                processBadgerUpdate(model);
            }
        }

    }

    public static class ProtrulyHomeBadger implements IShortcutProviderBadger {

        @Override
        public void updateBadgerInfo(ContentValues values) {
            if (values != null) {
                BadgerModel model = new BadgerModel();
                model.setPackageName(values.getAsString("package"));
                model.setBadgerCount(values.getAsInteger("count"));
                // Reports directly without flattening, and the class name is never set here.
                LocalActivityService.getInstance().reportBadgerPackage(DAClient.getVUid(),
                        model.getPackageName(), model.getClassName(), model.getBadgerCount());
            }
        }

    }
}
