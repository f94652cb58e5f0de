/*
 * Keeps per-app install and referrer records in two content-provider tables and hands clone
 * installs to PackageClient. Install records are keyed by package name plus vuid through
 * PACKAGE_AND_VUID_SELECTION. The upsert helpers first read the row with queryInstallInfo, then do
 * one of three things: insert a fresh row with status 100 and the current start time, rewrite the
 * row when its stored install type differs, or leave it untouched and return 0.
 * getPendingInstalls, isInstalling and getInstallTypeName rebuild AppInstallInfo objects from
 * cursor rows and filter on install type and status. installPackage makes sure AppListStore holds
 * the package before PackageClient is asked to set it up; every call goes through the one lazily
 * created instance and its ContentResolver.
 */
package com.zenralix.parallel.install;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.PackageClient;
import com.zenralix.doubleagent.utility.PackageManagerEx;
import com.zenralix.parallel.AppListStore;
import com.zenralix.parallel.model.AdRecord;
import com.zenralix.parallel.model.AppInstallInfo;
import com.zenralix.parallel.model.PackageManagerDied;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Final with a private constructor, so getInstance is the only way to obtain an object.
 */
public final class AppInstallManager {
    /**
     * Stays null until the first getInstance call creates the shared object.
     */
    private static AppInstallManager instance = null;
    /**
     * Bind arguments for this selection must be given in the order package name, then vuid, as
     * every caller here does.
     */
    public static final String PACKAGE_AND_VUID_SELECTION;
    /**
     * Only hasInstallRecord uses this projection, because it needs a row count and no column
     * values.
     */
    private static String[] PROJECTION = new String[]{
            "package_name"
    };

    static {
        // Both clauses are joined by AdManager.AdPolicy.concatenateWhere, so one statement matches
        // a single package within a single vuid.
        PACKAGE_AND_VUID_SELECTION = AdManager.AdPolicy.concatenateWhere("package_name = ? ", "vuid = ? ");
    }

    /**
     * Field initializers run in textual order, so context is set before the resolver line below
     * reads it.
     */
    private Context context = DAApp.getInstance();
    private ContentResolver contentResolver = context.getContentResolver();

    /**
     * The method lock and the inner block both use the AppInstallManager.class monitor, so the
     * inner block simply re-enters a lock already held.
     */
    public static synchronized AppInstallManager getInstance() {
        synchronized (AppInstallManager.class) {
            if (instance == null) {
                instance = new AppInstallManager();
            }
        }
        return instance;
    }

    private AppInstallManager() {
    }

    /**
     * Referrer rows are keyed by package name alone, not by vuid. An empty referrer or package
     * name returns without writing anything, and installSource is stored in the CLICK_URL column.
     */
    public final void saveInstallReferrer(String packageName, String installReferrer, String installSource) {
        if (TextUtils.isEmpty(installReferrer) || TextUtils.isEmpty(packageName)) {
            return;
        }
        boolean insert = false;
        Cursor query = null;
        try {
            // Only the row count matters here: zero rows selects insert. A null cursor leaves
            // insert false, so the update path runs instead.
            query = this.contentResolver.query(AppInstallProvider.ReferrerColumns.CONTENT_URI, null, "package_name = ?", new String[]{packageName}, null);
            if (query != null) {
                if (query.getCount() == 0) {
                    insert = true;
                }
            }
        } catch (Exception e) {
            // A failed lookup falls through to an update of the existing row.
            insert = false;
        } finally {
            if (query != null) {
                query.close();
            }
        }
        // The same values serve both branches; on update, package_name is simply rewritten with
        // its own value.
        ContentValues contentValues = new ContentValues();
        contentValues.put("package_name", packageName);
        contentValues.put("install_referrer", installReferrer);
        contentValues.put(AppInstallProvider.ReferrerColumns.CLICK_URL, installSource);
        if (insert) {
            this.contentResolver.insert(AppInstallProvider.ReferrerColumns.CONTENT_URI, contentValues);
        } else {
            this.contentResolver.update(AppInstallProvider.ReferrerColumns.CONTENT_URI, contentValues, "package_name = ?", new String[]{packageName});
        }
    }

    /**
     * Returns the install_referrer of the first row for the package, or null when there is no row,
     * the cursor is null, or any exception is thrown, including a missing column from
     * getColumnIndexOrThrow.
     */
    public final String getInstallReferrer(String packageName) {
        Cursor query = null;
        try {
            query = this.contentResolver.query(AppInstallProvider.ReferrerColumns.CONTENT_URI, null, "package_name = ?", new String[]{packageName}, null);
            if (query != null && query.moveToNext()) {
                return query.getString(query.getColumnIndexOrThrow("install_referrer"));
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return null;
    }

    /**
     * Same lookup as getInstallReferrer, but reads the CLICK_URL column, which saveInstallReferrer
     * fills from its installSource argument.
     */
    public final String getInstallSource(String packageName) {
        Cursor query = null;
        try {
            query = this.contentResolver.query(AppInstallProvider.ReferrerColumns.CONTENT_URI, null, "package_name = ?", new String[]{packageName}, null);
            if (query != null && query.moveToNext()) {
                return query.getString(query.getColumnIndexOrThrow(AppInstallProvider.ReferrerColumns.CLICK_URL));
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return null;
    }

    /**
     * Records an install by package name; a new row gets install type 3. Returns true only when a
     * row was inserted or updated, so a repeat call for a record already of type 3 returns false.
     */
    public final boolean addInstallRecord(int vuid, String packageName, JSONObject extras) {
        return upsertInstallRecord(vuid, packageName, null, extras) > 0;
    }

    /**
     * Records an install from an APK path; a new row gets install type 4. When packageName is
     * empty, the name is read from the archive at filePath.
     */
    public final boolean addInstallRecord(int vuid, String packageName, String filePath) {
        return upsertInstallRecord(vuid, packageName, filePath, null) > 0;
    }

    /**
     * Install type 2. upsertAdInstallRecord always writes an extras JSON, which holds adRecord
     * under recordInfo when adRecord is not null.
     */
    public final boolean addAdInstallRecord(int vuid, String packageName, String iconUrl, String title, AdRecord adRecord) {
        return upsertAdInstallRecord(vuid, packageName, iconUrl, title, adRecord, 2, null) > 0;
    }

    /**
     * The caller's extras object itself receives the recordInfo entry, because
     * upsertAdInstallRecord puts into the object it is handed.
     */
    public final boolean addAdInstallRecord(int vuid, String packageName, String iconUrl, String title, JSONObject extras, AdRecord adRecord) {
        return upsertAdInstallRecord(vuid, packageName, iconUrl, title, adRecord, 2, extras) > 0;
    }

    /**
     * Same as addAdInstallRecord, but with install type 5, which getInstallTypeName reports as
     * installTypeOuterGPIncognito.
     */
    public final boolean addOuterGpInstallRecord(int vuid, String packageName, String iconUrl, String title, AdRecord adRecord) {
        return upsertAdInstallRecord(vuid, packageName, iconUrl, title, adRecord, 5, null) > 0;
    }

    /**
     * Type 5 variant that merges adRecord into the caller's own extras object.
     */
    public final boolean addOuterGpInstallRecord(int vuid, String packageName, String iconUrl, String title, JSONObject extras, AdRecord adRecord) {
        return upsertAdInstallRecord(vuid, packageName, iconUrl, title, adRecord, 5, extras) > 0;
    }

    /**
     * Soft delete: the row stays in the table but getPendingInstalls skips it. Returns the number
     * of rows updated, and an empty name throws NullPointerException.
     */
    public final int markDeleted(String packageName, int vuid) {
        if (TextUtils.isEmpty(packageName)) {
            throw new NullPointerException("packageName can not be null");
        }
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("deleted", Boolean.valueOf(true));
        return this.contentResolver.update(AppInstallProvider.InstallColumns.CONTENT_URI, contentValues, PACKAGE_AND_VUID_SELECTION, new String[]{packageName, String.valueOf(vuid)});
    }

    /**
     * Removes the clone from the engine, then its install record, so that the app can be recorded
     * and cloned again. 1 when the engine removed it, 0 when the engine refused.
     */
    public final int uninstall(String packageName, int vuid) {
        if (PackageClient.getInstance(this.context).getPackageFlag(vuid, packageName) != 0) {
            return 0;
        }
        // The count returned by delete is not inspected, so 1 comes back even when no install
        // record existed for this package and vuid.
        this.contentResolver.delete(AppInstallProvider.InstallColumns.CONTENT_URI, PACKAGE_AND_VUID_SELECTION, new String[]{packageName, String.valueOf(vuid)});
        return 1;
    }

    /**
     * Matches the package under any vuid. It is true when at least one row exists; an exception is
     * printed and yields false.
     */
    public final boolean hasInstallRecord(String packageName) {
        Cursor cursor = null;
        boolean found = false;

        if (TextUtils.isEmpty(packageName)) {
            throw new NullPointerException("packageName can not be null");
        }
        try {
            cursor = this.contentResolver.query(AppInstallProvider.InstallColumns.CONTENT_URI, PROJECTION, "package_name = ? ", new String[]{packageName}, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    found = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return found;
    }

    /**
     * Looks only at the first row for the package, whatever its vuid, and reports true for
     * statuses 104, 106 or 101. No row or an exception gives false.
     */
    public final boolean isInstalling(String packageName) {
        Cursor cursor = null;
        if (TextUtils.isEmpty(packageName)) {
            throw new NullPointerException("packageName can not be null");
        }
        try {
            cursor = this.contentResolver.query(AppInstallProvider.InstallColumns.CONTENT_URI, null, "package_name = ? ", new String[]{packageName}, null);
            if (cursor != null && cursor.moveToNext()) {
                int installStatus = new AppInstallInfo.Reader(cursor).newAppInstallInfo().getInstallStatus();
                return installStatus == 104 || installStatus == 106 || installStatus == 101;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Shared by both addInstallRecord overloads. A null filePath means a type-3 install and a
     * non-null one means type 4. Returns 1 or the updated row count on a write, and 0 when nothing
     * was written.
     */
    private int upsertInstallRecord(int vuid, String packageName, String filePath, JSONObject extras) {
        if (TextUtils.isEmpty(packageName)) {
            // The path becomes mandatory only when the name is missing, because the name is then
            // taken from the archive's package info.
            if (TextUtils.isEmpty(filePath)) {
                throw new NullPointerException("packageName and file path can not be null");
            }
            packageName = this.context.getPackageManager().getPackageArchiveInfo(filePath, 0).packageName;
        }

        // getInstance() returns this same object, so this is an ordinary lookup of the existing
        // row for package and vuid.
        AppInstallInfo queryInstallInfo = getInstance().queryInstallInfo(packageName, vuid);
        int insert;
        Object[] logArgs;

        if (queryInstallInfo == null) {
            ContentValues contentValues = new ContentValues(7);
            contentValues.put("vuid", Integer.valueOf(vuid));
            contentValues.put("package_name", packageName);
            contentValues.put("install_status", Integer.valueOf(100));
            contentValues.put("start_time", Long.valueOf(System.currentTimeMillis()));
            // Type 3 takes the label from the installed package. Type 4 stores the path instead
            // and leaves the label unset.
            if (filePath == null) {
                contentValues.put("install_type", Integer.valueOf(3));
                PackageInfo packageInfo = ViewUtils.getPackageInfo(this.context, packageName);
                if (packageInfo != null) {
                    CharSequence label = ViewUtils.getAppLabel(packageInfo);
                    // A null label is stored as an empty string; when no package info is found,
                    // the column is not set at all.
                    contentValues.put("package_label", label != null ? label.toString() : "");
                }
            } else {
                contentValues.put("install_type", Integer.valueOf(4));
                contentValues.put("file_path", filePath);
            }
            if (extras != null) {
                contentValues.put("extras", extras.toJSONString());
            }
            // The provider returns a Uri on insert; a null Uri is counted as 0 rows written.
            insert = this.contentResolver.insert(AppInstallProvider.InstallColumns.CONTENT_URI, contentValues) == null ? 0 : 1;
            logArgs = new Object[]{packageName, contentValues.getAsInteger("install_type"), Integer.valueOf(insert)};
        } else {
            // An existing row is rewritten only when its stored type differs from the requested
            // one. Example: stored type 3, called with a path, so requested is 4; the row gets
            // status 100, a new start time, type 4 and file_path. Stored 4 with a path again
            // writes nothing and returns 0.
            int installType = queryInstallInfo.getInstallType();
            int requestedType = filePath == null ? 3 : 4;
            if (installType != requestedType) {
                ContentValues updateValues = new ContentValues(5);
                updateValues.put("install_status", Integer.valueOf(100));
                updateValues.put("start_time", Long.valueOf(System.currentTimeMillis()));
                // vuid and package_name are left out because the update selection already
                // identifies the row.
                if (requestedType == 3) {
                    updateValues.put("install_type", Integer.valueOf(3));
                    PackageInfo packageInfo = ViewUtils.getPackageInfo(this.context, packageName);
                    if (packageInfo != null) {
                        CharSequence label = ViewUtils.getAppLabel(packageInfo);
                        updateValues.put("package_label", label != null ? label.toString() : "");
                    }
                } else {
                    updateValues.put("install_type", Integer.valueOf(4));
                    updateValues.put("file_path", filePath);
                }
                // Without new extras, the existing extras column is kept unchanged.
                if (extras != null) {
                    updateValues.put("extras", extras.toJSONString());
                }
                insert = updateInstallRecord(packageName, vuid, updateValues);
                logArgs = new Object[]{packageName, updateValues.getAsInteger("install_type"), Integer.valueOf(insert)};
            } else {
                insert = 0;
                logArgs = new Object[]{packageName};
            }
        }
        return insert;
    }

    /**
     * Same read-then-insert-or-rewrite pattern as upsertInstallRecord, keyed on the given
     * installType. Unlike that helper, it writes extras on every write, starting from an empty
     * object when none is passed. iconUrl and title are stored even when null.
     */
    private int upsertAdInstallRecord(int vuid, String packageName, String iconUrl, String title, AdRecord adRecord, int installType, JSONObject extras) {
        if (TextUtils.isEmpty(packageName)) {
            throw new NullPointerException("packageName can not be null");
        }
        AppInstallInfo queryInstallInfo = getInstance().queryInstallInfo(packageName, vuid);
        int insert;
        Object[] logArgs;
        if (queryInstallInfo == null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("vuid", Integer.valueOf(vuid));
            contentValues.put("package_name", packageName);
            contentValues.put("icon_url", iconUrl);
            contentValues.put("package_label", title);
            contentValues.put("install_type", Integer.valueOf(installType));
            contentValues.put("install_status", Integer.valueOf(100));
            contentValues.put("start_time", Long.valueOf(System.currentTimeMillis()));
            // Creating the object here guarantees the extras column is written and that recordInfo
            // has somewhere to go.
            if (extras == null) {
                extras = new JSONObject();
            }
            if (adRecord != null) {
                extras.put("recordInfo", adRecord);
            }
            contentValues.put("extras", extras.toJSONString());
            insert = this.contentResolver.insert(AppInstallProvider.InstallColumns.CONTENT_URI, contentValues) == null ? 0 : 1;
            logArgs = new Object[]{packageName, contentValues.getAsInteger("install_type"), Integer.valueOf(insert)};
        } else if (queryInstallInfo.getInstallType() != installType) {
            ContentValues updateValues = new ContentValues(6);
            updateValues.put("icon_url", iconUrl);
            updateValues.put("package_label", title);
            updateValues.put("install_type", Integer.valueOf(installType));
            updateValues.put("install_status", Integer.valueOf(100));
            updateValues.put("start_time", Long.valueOf(System.currentTimeMillis()));
            if (extras == null) {
                extras = new JSONObject();
            }
            if (adRecord != null) {
                extras.put("recordInfo", adRecord);
            }
            updateValues.put("extras", extras.toJSONString());
            insert = updateInstallRecord(packageName, vuid, updateValues);
            logArgs = new Object[]{packageName, updateValues.getAsInteger("install_type"), Integer.valueOf(insert)};
        } else {
            insert = 0;
            logArgs = new Object[]{packageName};
        }
        return insert;
    }

    /**
     * Package-private write by package and vuid that returns the number of rows the provider
     * updated. An empty name throws NullPointerException.
     */
    int updateInstallRecord(String packageName, int vuid, ContentValues values) {
        if (TextUtils.isEmpty(packageName)) {
            throw new NullPointerException("packageName can not be null");
        }
        return this.contentResolver.update(AppInstallProvider.InstallColumns.CONTENT_URI, values, PACKAGE_AND_VUID_SELECTION, new String[]{packageName, String.valueOf(vuid)});
    }

    /**
     * Collects every positive download_id across all records. Returns null when there are none,
     * the cursor is null, or an SQLException is caught; other exceptions propagate.
     */
    public final long[] getDownloadIds() {
        Cursor cursor = null;
        long[] downloadIds = null;
        try {
            cursor = this.contentResolver.query(AppInstallProvider.InstallColumns.CONTENT_URI,
                    new String[]{"download_id"}, "download_id > 0", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // The array is sized from the count before iteration, so each row fills exactly
                // one slot.
                downloadIds = new long[cursor.getCount()];
                int columnIndex = cursor.getColumnIndex("download_id");
                while (cursor.moveToNext()) {
                    // moveToNext advances the position from 0 to count minus 1, which indexes the
                    // array directly. Example: three rows fill slots 0, 1 and 2.
                    downloadIds[cursor.getPosition()] = cursor.getLong(columnIndex);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadIds;
    }

    /**
     * Returns the first row for package and vuid as an AppInstallInfo. It returns null for an
     * empty name, no row, or an exception, which the upsert helpers read as no existing record.
     */
    private AppInstallInfo queryInstallInfo(String packageName, int vuid) {
        AppInstallInfo appInstallInfo = null;
        Cursor cursor = null;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                cursor = this.contentResolver.query(AppInstallProvider.InstallColumns.CONTENT_URI, null, PACKAGE_AND_VUID_SELECTION, new String[]{packageName, String.valueOf(vuid)}, null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                    appInstallInfo = new AppInstallInfo.Reader(cursor).newAppInstallInfo();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return appInstallInfo;
    }

    /**
     * Parses the extras column of the package and vuid row with fastjson. It returns null for an
     * empty name, no row, or an exception during the query or parse.
     */
    public final JSONObject getExtras(int vuid, String packageName) {
        JSONObject extras = null;
        if (!TextUtils.isEmpty(packageName)) {
            Cursor cursor = null;
            try {
                cursor = this.contentResolver.query(AppInstallProvider.InstallColumns.CONTENT_URI
                        , new String[]{"extras"}
                        , PACKAGE_AND_VUID_SELECTION, new String[]{packageName, Integer.toString(vuid)}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    extras = JSONObject.parseObject(cursor.getString(cursor.getColumnIndex("extras")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return extras;
    }

    /**
     * Reads back the recordInfo entry that upsertAdInstallRecord stores. A missing extras value, a
     * missing entry or a failed conversion ends in null.
     */
    public final AdRecord getAdRecord(int vuid, String packageName) {
        try {
            JSONObject extras = getExtras(vuid, packageName);
            if (extras != null) {
                return extras.getObject("recordInfo", AdRecord.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads every record, oldest installed_time first, and keeps those that are not deleted and
     * match the type and status rules below. Returns null when the table yields no rows or a null
     * cursor; if rows exist but none qualify, it returns an empty list.
     */
    public final List<AppInstallInfo> getPendingInstalls() {
        Cursor cursor = null;
        List<AppInstallInfo> list = null;

        try {
            cursor = this.contentResolver.query(AppInstallProvider.InstallColumns.CONTENT_URI, null, null, null, "installed_time ASC");
            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<>(cursor.getCount());
                // One Reader is reused for all rows; each newAppInstallInfo call builds an object
                // from whatever row the cursor currently points at.
                AppInstallInfo.Reader reader = new AppInstallInfo.Reader(cursor);
                while (cursor.moveToNext()) {
                    AppInstallInfo newAppInstallInfo = reader.newAppInstallInfo();
                    if (!newAppInstallInfo.isDeleted()) {
                        // Type 1 keeps statuses 104, 106, 101, 102 and 105. Type 2 keeps 102, 101
                        // and 105. Types 3 and 4 are always kept. Any other type is dropped.
                        switch (newAppInstallInfo.getInstallType()) {
                            case 1:
                                int installStatus = newAppInstallInfo.getInstallStatus();
                                if (installStatus == 104 || installStatus == 106 || installStatus == 101 || installStatus == 102
                                        || installStatus == 105) {
                                    list.add(newAppInstallInfo);
                                    break;
                                }
                                break;
                            case 2:
                                int installStatus2 = newAppInstallInfo.getInstallStatus();
                                if (installStatus2 == 102 || installStatus2 == 101 || installStatus2 == 105) {
                                    list.add(newAppInstallInfo);
                                    break;
                                }
                                break;
                            case 3:
                            case 4:
                                list.add(newAppInstallInfo);
                                break;
                            case 5:
                                // Type 5 is kept when its status is 102, 101 or 105, or when the
                                // status is 100 and the package is also installed on the device.
                                boolean include = false;
                                // Example: type 5 with status 100 but not installed on the device
                                // leaves include false. Status 100 is also outside 102, 101 and
                                // 105, so the row is skipped.
                                if (newAppInstallInfo.getInstallStatus() == 100
                                        && DisplayUtils.isPackageInstalled(this.context, newAppInstallInfo.getPackageName())) {
                                    include = true;
                                }
                                int installStatus3 = newAppInstallInfo.getInstallStatus();
                                if (!include && installStatus3 != 102
                                        && installStatus3 != 101 && installStatus3 != 105) {
                                    break;
                                }
                                list.add(newAppInstallInfo);
                                break;
                        }

                    }
                    newAppInstallInfo.getPackageName();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Package-private. It asks PackageClient for the flag of packageName, passing the app's
     * getMdServerFlag value as the first argument; an empty name throws NullPointerException.
     */
    final int getVuid(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            throw new NullPointerException("packageName can not be null");
        }
        DAApp app = DAApp.getInstance();
        return PackageClient.getInstance(this.context).getPackageFlag(app.getMdServerFlag(), packageName);
    }

    /**
     * The app's own package is refused with -4 before anything else. Otherwise it ensures
     * AppListStore holds the package and returns whatever setUserSetting reports; getStatusName
     * maps these codes to names.
     */
    public final int installPackage(String packageName, String targetVoldAddress, int vuid) {
        int result = 0;
        DAApp app = DAApp.getInstance();
        if (TextUtils.equals(app.getPackageName(), packageName)) {
            Object[] logArgs = new Object[]{packageName, getStatusName(-4)};
            return -4;
        }
        AppListStore appListStore = AppListStore.getInstance(this.context);
        // Loading is skipped when the package is already cached, which avoids repeated
        // package-manager queries.
        if (!appListStore.isCached(packageName)) {
            // Retry a few times in case the package manager died.
            int i = 0;
            // At most three attempts are made, stopping at the first non-null result. Example: the
            // first attempt throws PackageManagerDied, the second returns an array, and the loop
            // ends with i at 1. If all three fail, setUserSetting is still called.
            while (i < 3) {
                try {
                    if (appListStore.loadPackages(packageName) != null) {
                        break;
                    }
                } catch (PackageManagerDied e) {
                    e.printStackTrace();
                }
                i++;
            }
        }
        result = PackageClient.getInstance(this.context).setUserSetting(app.getMdServerFlag(), packageName, targetVoldAddress,
                vuid);
        Object[] logArgs = new Object[]{packageName, getStatusName(result)};
        return result;
    }

    /**
     * Gathers the packages AppListStore lists for basePackage, from cache or from a single
     * uncached load with no retry. For each one it creates or refreshes a type-3 install record. A
     * package is returned only if PackageManagerEx finds it, packageClient does not report it as a
     * plugin for vuid, and the record write succeeded.
     */
    public final Set<String> getInstallablePackages(Context context, PackageClient packageClient, int vuid, String basePackage) {
        String[] packageArray;
        AppListStore appListStore = AppListStore.getInstance(context);
        if (appListStore.isCached(basePackage)) {
            packageArray = appListStore.getCachedPackages(basePackage);
        } else {
            try {
                packageArray = appListStore.loadPackages(basePackage);
            } catch (PackageManagerDied packageManagerDied) {
                packageManagerDied.printStackTrace();
                // A dead package manager yields an empty result set rather than an exception.
                packageArray = null;
            }
        }
        Set<String> result = new HashSet<String>();
        if (packageArray != null) {
            PackageManagerEx packageQuery = new PackageManagerEx(context);
            for (String packageString : packageArray) {
                PackageInfo packageInfo = null;
                try {
                    packageInfo = packageQuery.getPackageInfo(packageString, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // Packages that PackageManagerEx cannot find are skipped without touching the
                    // records.
                    continue;
                }
                // The cast selects the JSONObject overload. Because addInstallRecord returns false
                // for a record already of type 3, packages recorded earlier this way are left out
                // of the result.
                if (packageInfo != null && !packageClient.isPluginPackage(vuid, packageString) && addInstallRecord(vuid, packageString, (JSONObject) null)) {
                    result.add(packageString);
                }
            }
        }
        return result;
    }

    /**
     * Names the install type of the first row for the package under any vuid. It returns an empty
     * string when there is no row, the type is unlisted, or an exception occurs.
     */
    public final String getInstallTypeName(String packageName) {
        String result = "";
        Cursor cursor = null;
        try {
            cursor = this.contentResolver.query(AppInstallProvider.InstallColumns.CONTENT_URI, null, "package_name = ? ", new String[]{packageName}, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                AppInstallInfo newAppInstallInfo = new AppInstallInfo.Reader(cursor).newAppInstallInfo();
                switch (newAppInstallInfo.getInstallType()) {
                    case 1:
                        // Type 1 is split by whether the record carries an icon URL.
                        if (!TextUtils.isEmpty(newAppInstallInfo.getIconUrl())) {
                            result = "installTypeIncognito";
                            break;
                        } else {
                            result = "installTypeManualIncognito";
                            break;
                        }
                    case 2:
                        result = "installTypeStandard";
                        break;
                    case 3:
                    case 4:
                        result = "installTypeLocal";
                        break;
                    case 5:
                        result = "installTypeOuterGPIncognito";
                        break;
                }

            }
        } catch (Exception localException) {
            localException.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Maps result codes from -18 to 0 onto names; any other value gives UNKNOWN.
     */
    private static String getStatusName(int status) {
        String statusName = "UNKNOWN";
        switch (status) {
            case -18:
                statusName = "PACKAGE_PLUGIN_FAILED_INTERNAL_ERROR";
                break;
            case -17:
                statusName = "PACKAGE_PLUGIN_USER_ABORD";
                break;
            case -16:
                statusName = "PACKAGE_PLUGIN_OVERRIDE_SIG_NOTEQUALS";
                break;
            case -15:
                statusName = "PACKAGE_PLUGIN_OVERRIDE_VERSION_LOWER";
                break;
            case -14:
                statusName = "PACKAGE_PLUGIN_EXTRACT_NATIVE_ERR";
                break;
            case -13:
                statusName = "PACKAGE_PLUGIN_OS_ALREADY_INSTALL";
                break;
            case -12:
                statusName = "PACKAGE_PLUGIN_DEXOPT_ERR";
                break;
            case -11:
                statusName = "PACKAGE_PLUGIN_SIG_INVALIDE";
                break;
            case -10:
                statusName = "PACKAGE_PLUGIN_SAVE_SIG_ERR";
                break;
            case -9:
                statusName = "PACKAGE_PLUGIN_INVALIDE_APK";
                break;
            case -8:
                statusName = "PACKAGE_PLUGIN_IO_ERROR";
                break;
            case -7:
                statusName = "PACKAGE_PLUGIN_ALREAD_EXISTED";
                break;
            case -6:
                statusName = "PACKAGE_PLUGIN_PERMISSION_DENIED";
                break;
            case -5:
                statusName = "PACKAGE_PLUGIN_INVALIDE_PATH";
                break;
            case -4:
                statusName = "PACKAGE_FORBIDDEN";
                break;
            case -3:
                statusName = "PACKAGE_NOT_FOUND";
                break;
            case -2:
                statusName = "PACKAGE_ALREADY_INSTALLED";
                break;
            case -1:
                statusName = "UID_NOT_FOUND";
                break;
            case 0:
                statusName = "SUCCEED";
                break;
        }
        return statusName;
    }

    /**
     * Never returns null. The fresh empty object is not written back, so changes to it are not
     * stored.
     */
    public static JSONObject getExtrasOrEmpty(int vuid, String packageName) {
        JSONObject extras = getInstance().getExtras(vuid, packageName);
        if (extras == null) {
            return new JSONObject();
        }
        return extras;
    }
}
