/*
 * Builds, looks up and removes home-screen shortcuts and draws their icon bitmaps. On Android O
 * and later, shortcuts are added through ShortcutManager pin requests; earlier releases broadcast
 * the launcher's INSTALL_SHORTCUT intent, and removal always uses the UNINSTALL_SHORTCUT
 * broadcast. Lookups query the favorites table of the default home app's content provider, whose
 * authority is chosen from that app's providers. Labels from getShortcutLabel are reused by
 * removeAppShortcut so the launcher can match the entry it created. The icon builders return null
 * on any exception or out-of-memory error instead of throwing.
 */
package com.zenralix.parallel.utility;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.R;
import com.zenralix.parallel.model.EmptyPackageInfo;
import com.zenralix.parallel.sdkui.AppHelper;
import com.zenralix.parallel.ui.LaunchDelegateActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加快捷方式帮助类
 */
public final class ShortcutHelper {
    /**
     * hasOwnShortcut reads the intent URI by this array's third entry, so the order of the columns
     * matters.
     */
    private static final String[] FAVORITES_PROJECTION = new String[] { "title",
        "iconResource", "intent" };

    /**
     * Key under which addShortcutWithExtra stores the target package name in the pinned shortcut's
     * extras.
     */
    private static String EXTRA_SHORTCUT_PACKAGE = "EXTRA_PACKAGE_NAME_FOR_SHORTCUT";

    public static String getAppName() {
        return DAApp.getInstance().getResources().getString(R.string.app_name);
    }

    /**
     * Returns "" for an EmptyPackageInfo and null when the app label is empty. Otherwise the label
     * gets a suffix: "Mail" becomes "Mail2" under isVariant111 and "Mail+" otherwise.
     * getShortcutClassNames finds shortcuts by that "+" ending.
     */
    public static String getShortcutLabel(final PackageInfo packageInfo) {
        String label = null;
        if (packageInfo instanceof EmptyPackageInfo) {
            label = "";
        } else {
            final CharSequence shortcutName =
                ViewUtils.getAppLabel(packageInfo);
            if (!TextUtils.isEmpty(shortcutName)) {
                if(AppHelper.isVariant111()) {
                    label = shortcutName.toString() + "2";
                } else {
                    label = shortcutName.toString() + "+";
                }
            }
        }
        return label;
    }

    public static String getHomePackageName(final PackageManager pm) {
        final Intent homeIntent =
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo homeInfo = pm.resolveActivity(homeIntent, 0);
        // A null result makes getLauncherAuthority return null, which turns every favorites lookup
        // into "not found".
        return homeInfo != null ? homeInfo.activityInfo.packageName : null;
    }

    /**
     * Returns the authority of the home app's provider, or null when there is no home app, no
     * provider, or no name match.
     */
    private static String getLauncherAuthority(final PackageManager pm) {
        final String launcherPkgName = getHomePackageName(pm);
        if (!TextUtils.isEmpty(launcherPkgName)) {
            try {
                final PackageInfo pkgInfo =
                    pm.getPackageInfo(launcherPkgName, PackageManager.GET_PROVIDERS);
                if (pkgInfo != null) {
                    final List<ProviderInfo> providers =
                        new ArrayList<ProviderInfo>();
                    if (pkgInfo.providers != null) {
                        for (ProviderInfo pi : pkgInfo.providers) {
                            if (pi != null) {
                                providers.add(pi);
                            }
                        }
                    }
                    // Null entries were dropped above, so a single remaining provider is taken as
                    // is, without checking its name.
                    final int providerSize = providers.size();
                    if (providerSize > 0) {
                        if (providerSize > 1) {
                            // Providers are checked in declaration order. The first one whose
                            // class name ends with "LauncherProvider" or whose authority ends with
                            // "settings" wins, even if a later provider matches the class-name
                            // rule.
                            for (final ProviderInfo providerInfo : providers) {
                                if (providerInfo.name != null &&
                                    providerInfo.name.endsWith("LauncherProvider")) {
                                    return providerInfo.authority;
                                }
                                if (providerInfo.authority != null &&
                                    providerInfo.authority.endsWith("settings")) {
                                    return providerInfo.authority;
                                }
                            }
                        } else {
                            return providers.get(0).authority;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns null when no launcher authority is found, and a possibly empty list when the query
     * fails or matches nothing.
     */
    public static List<String> getShortcutClassNames(final Context act) {
        final PackageManager pkgMgr = act.getPackageManager();
        final String launcherAuthority = getLauncherAuthority(pkgMgr);
        List<String> classNames = null;
        if(!TextUtils.isEmpty(launcherAuthority)) {
            classNames = new ArrayList<String>();
            final ContentResolver cr = act.getContentResolver();
            // The URI is built from the authority picked by getLauncherAuthority, so it only works
            // where that provider exposes a favorites table.
            final Uri CONTENT_URI =
                Uri.parse("content://" + launcherAuthority
                    + "/favorites?notify=true");
            Cursor c = null;

            // 查找标题以"+"结尾的Shortcut
            try {
                // The LIKE pattern "%+" matches titles ending with "+", the non-isVariant111
                // suffix that getShortcutLabel appends.
                c =
                    cr.query(CONTENT_URI, FAVORITES_PROJECTION, "title like ? ",
                        new String[] { "%+" }, null);
                if (c != null && c.getCount() > 0) {
                    while (c.moveToNext()) {
                        // Intent.parseUri throws on a malformed row. The catch below then ends the
                        // scan, and rows read before it stay in the list.
                        final Intent intent = Intent.parseUri(c.getString(c.getColumnIndex("intent")), 0);
                        final ComponentName componentName = intent.getComponent();
                        // Only rows whose intent names an explicit component add a class name;
                        // other rows are skipped.
                        if (componentName != null && !TextUtils.isEmpty(componentName.getClassName())) {
                            classNames.add(componentName.getClassName());
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The cursor is closed on every path, including after exceptions.
                if (c != null) {
                    c.close();
                    c = null;
                }
            }
        }
        return classNames;
    }

    /**
     * Matches the title exactly. Any row counts, whatever app it launches, and any query failure
     * reads as false.
     */
    public static boolean hasShortcut(final Context ctx, final String title) {
        boolean res = false;
        final PackageManager pkgMgr = ctx.getPackageManager();
        final String launcherAuthority = getLauncherAuthority(pkgMgr);
        if(!TextUtils.isEmpty(launcherAuthority)) {
            final ContentResolver cr = ctx.getContentResolver();
            final Uri CONTENT_URI =
                Uri.parse("content://" + launcherAuthority
                    + "/favorites?notify=true");
            Cursor c = null;

            // 查找标题为title的Shortcut
            try {
                c =
                    cr.query(CONTENT_URI, FAVORITES_PROJECTION, "title=?",
                        new String[] { title }, null);
                if (c != null && c.getCount() > 0) {
                    res = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                    c = null;
                }
            }
        }
        return res;
    }

    /**
     * Same exact-title query as hasShortcut, but it also requires the first row's intent URI to
     * contain this app's package name.
     */
    public static boolean hasOwnShortcut(final Context ctx, final String title) {
        boolean res = false;
        final PackageManager pkgMgr = ctx.getPackageManager();
        final String launcherAuthority = getLauncherAuthority(pkgMgr);
        if(!TextUtils.isEmpty(launcherAuthority)) {
            final ContentResolver cr = ctx.getContentResolver();
            final Uri CONTENT_URI =
                Uri.parse("content://" + launcherAuthority
                    + "/favorites?notify=true");
            Cursor c = null;

            // 查找标题为title且指向本应用的Shortcut（只检查第一条）
            try {
                final String[] projection = FAVORITES_PROJECTION;
                c =
                    cr.query(CONTENT_URI, projection, "title=?",
                        new String[] { title }, null);
                // Only the first row is checked. If several shortcuts share the title and the
                // first points elsewhere, the result is false.
                if (c != null && c.getCount() > 0 && c.moveToNext()) {
                    final String intentUrl = c.getString(c.getColumnIndex(projection[2]));
                    // The test is "> 0", not ">= 0", so a package name found at index 0 of the URI
                    // does not count. A null intent column throws and is caught, giving false.
                    if (intentUrl.indexOf(ctx.getPackageName()) > 0) {
                        res = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                    c = null;
                }
            }
        }
        return res;
    }

    /**
     * The label doubles as the ShortcutInfo id, so two pins with the same label share one id.
     */
    public static void addShortcut(final Context ctx,
        final Bitmap iconBitmap, final String shoutcutLabel, final Intent launchIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final ShortcutManager shortcutManager =
                (ShortcutManager) ctx.getSystemService(Context.SHORTCUT_SERVICE);
            // When pinning is unsupported, nothing is added and nothing signals the caller.
            if (shortcutManager.isRequestPinShortcutSupported()) {
                final ShortcutInfo pinShortcutInfo =
                    new ShortcutInfo
                        .Builder(ctx, shoutcutLabel)
                        .setIcon(Icon.createWithBitmap(iconBitmap))
                        .setShortLabel(shoutcutLabel)
                        .setIntent(launchIntent)
                        .setActivity(
                            new ComponentName(ctx, LaunchDelegateActivity.class))
                        .build();

                final Intent pinnedShortcutCallbackIntent =
                    shortcutManager.createShortcutResultIntent(pinShortcutInfo);
                // Request code 0 with no flags is also used by the other pin requests here, so
                // their PendingIntents can resolve to one shared instance. requestPinShortcut uses
                // it as the callback the system fires once the shortcut is pinned.
                final PendingIntent successCallback =
                    PendingIntent.getBroadcast(ctx, 0,
                        pinnedShortcutCallbackIntent, 0);

                shortcutManager.requestPinShortcut(pinShortcutInfo,
                    successCallback.getIntentSender());
            }
        } else {
            // Pre-O path: the launcher receives icon, name and launch intent in a broadcast and
            // decides itself whether to honour it.
            final Intent intent =
                new Intent();
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
            // 不允许重复创建
            intent.putExtra("duplicate", false);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shoutcutLabel);
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
            ctx.sendBroadcast(intent);
        }
    }

    // shortcut中附带包名
    public static void addShortcutWithExtra(final Context ctx,
        final Bitmap iconBitmap, final String shortcutLabel, final String packageName, final Intent launchIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final ShortcutManager shortcutManager =
                (ShortcutManager) ctx.getSystemService(Context.SHORTCUT_SERVICE);
            if (shortcutManager.isRequestPinShortcutSupported()) {
                final PersistableBundle bundle = new PersistableBundle();
                // The package name goes into the ShortcutInfo extras so the shortcut carries its
                // target package apart from the launch intent.
                bundle.putString(EXTRA_SHORTCUT_PACKAGE, packageName);

                final ShortcutInfo pinShortcutInfo =
                    new ShortcutInfo
                        .Builder(ctx, shortcutLabel)
                        .setIcon(Icon.createWithBitmap(iconBitmap))
                        .setShortLabel(shortcutLabel)
                        .setIntent(launchIntent)
                        .setExtras(bundle)
                        .setActivity(
                            new ComponentName(ctx, LaunchDelegateActivity.class))
                        .build();

                final Intent pinnedShortcutCallbackIntent =
                    shortcutManager.
                        createShortcutResultIntent(pinShortcutInfo);
                final PendingIntent successCallback =
                    PendingIntent.getBroadcast(ctx, 0, pinnedShortcutCallbackIntent, 0);

                // Under isVariant35 the calling thread is blocked for 500 ms before the pin
                // request is sent. An interrupt only cuts the wait short.
                if (AppHelper.isVariant35()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                shortcutManager.requestPinShortcut(pinShortcutInfo,
                    successCallback.getIntentSender());
            }
        } else {
            final Intent intent =
                new Intent();
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
            // 不允许重复创建
            intent.putExtra("duplicate", false);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutLabel);
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
            ctx.sendBroadcast(intent);
        }
    }

    /**
     * 添加快捷方式
     */
    public static void addShortcutForClass(final Context ctx,
        final Bitmap iconBitmap, final String shortcutName, final Class clazz) {
        // Builds its own launch intent for clazz, so callers pass a class instead of an intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final ShortcutManager shortcutManager =
                (ShortcutManager) ctx.getSystemService(Context.SHORTCUT_SERVICE);

            if (shortcutManager.isRequestPinShortcutSupported()) {
                final Intent intent = new Intent(ctx, clazz);
                // An action is set because ShortcutInfo.Builder rejects intents without one.
                intent.setAction("android.intent.action.VIEW");

                final ShortcutInfo pinShortcutInfo =
                    new ShortcutInfo
                        .Builder(ctx, shortcutName)
                        .setIcon(Icon.createWithBitmap(iconBitmap))
                        .setShortLabel(shortcutName)
                        .setIntent(intent)
                        .build();

                final Intent pinnedShortcutCallbackIntent =
                    shortcutManager.createShortcutResultIntent(pinShortcutInfo);
                final PendingIntent successCallback =
                    PendingIntent.getBroadcast(ctx, 0,
                        pinnedShortcutCallbackIntent, 0);

                shortcutManager.requestPinShortcut(pinShortcutInfo,
                    successCallback.getIntentSender());
            }
        } else {
            final Intent intent =
                new Intent();
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
            // 不允许重复创建
            intent.putExtra("duplicate", false);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
            // 执行的动作
            Intent i = new Intent();
            i.setAction(Intent.ACTION_MAIN);
            ComponentName cn = new ComponentName(ctx, clazz);
            i.setComponent(cn);
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
            ctx.sendBroadcast(intent);
        }
    }

    // Removes the specified shortcut.
    public static void removeShortcut(Context ctx, String shortcutName, Class clazz){
        final Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");

        // Name of the shortcut.
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);

        // Target component of the intent.
        ComponentName cn = new ComponentName(ctx, clazz);
        Intent i = new Intent().setComponent(cn).setAction(Intent.ACTION_MAIN);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);

        ctx.sendBroadcast(intent);
    }

    /**
     * Draws up to four app icons in a 2×2 grid over the icon_more background. The grid stops early
     * at the first EmptyPackageInfo.
     */
    public static Bitmap createIconGrid(final Context ctx,
        final List<PackageInfo> packageInfos) {
        Bitmap res = null;
        final int size = DisplayUtils.dpToPx(ctx, 50);
        final int padding = DisplayUtils.dpToPx(ctx, 4);
        try {
            res = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(res);
            final Bitmap bg =
                BitmapFactory.decodeResource(ctx.getResources(),
                    R.drawable.icon_more);
            if (bg != null) {
                canvas.drawBitmap(bg, null, new Rect(0, 0, size, size), null);
            }

            // A null list throws here inside the try, so the method returns null.
            final int childCount = Math.min(4, packageInfos.size());
            final int childInterval = padding;
            // Three gaps (left, middle, right) leave two equal cells. If dpToPx gives size 100 and
            // padding 8, each cell is (100 - 24) / 2 = 38 px.
            final int childDrawableSize = (size - childInterval * 3) / 2;
            final PackageManager pkmgr = ctx.getPackageManager();
            int left = padding;
            int top = padding;
            for (int i = 0; i < childCount; i++) {
                final PackageInfo packageInfo = packageInfos.get(i);
                if (packageInfo instanceof EmptyPackageInfo) {
                    break;
                }
                final Drawable drawable =
                    packageInfo.applicationInfo.loadIcon(pkmgr);
                drawable.setBounds(left, top, left + childDrawableSize, top + childDrawableSize);
                drawable.draw(canvas);

                boolean row = false;
                // After every second icon the cursor moves down a row and back to the left. With
                // the numbers above, icons land at (8,8), (54,8), (8,54) and (54,54).
                if ((i + 1) % 2 == 0) {
                    row = true;
                }
                if (row) {
                    top += childDrawableSize + childInterval;
                    left = padding;
                } else {
                    left += childDrawableSize + childInterval;
                }
            }
        } catch (final Exception e) {
            res = null;
        } catch (final OutOfMemoryError e) {
            res = null;
        }

        return res;
    }

    /**
     * A BitmapDrawable's own bitmap is returned at its own size. Other drawables are drawn at
     * their intrinsic size, and callers rescale as needed.
     */
    private static Bitmap drawableToBitmap(final Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable == null) {
            return null;
        }
        try {
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) drawable;
                return bd.getBitmap();

            } else {

                // A drawable with no intrinsic size reports -1, which makes createBitmap throw.
                // The catch then returns null.
                final int w = drawable.getIntrinsicWidth();
                final int h = drawable.getIntrinsicHeight();

                // Opaque drawables use RGB_565, two bytes per pixel instead of four, because they
                // need no alpha.
                final Bitmap.Config config =
                    drawable.getOpacity() != PixelFormat.OPAQUE ?
                        Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

                bitmap = Bitmap.createBitmap(w, h, config);

                final Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, w, h);
                drawable.draw(canvas);
                return bitmap;
            }
        } catch (final Exception e) {
            return null;
        } catch (final OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Returns null for an EmptyPackageInfo and on any failure. Otherwise it builds a square bitmap
     * whose layout depends on the active variant.
     */
    public static Bitmap createAppIcon(final Context ctx,
        final PackageInfo packageInfo) {
        Bitmap res = null;
        if (!(packageInfo instanceof EmptyPackageInfo)) {
            int size = 0;
            if (AppHelper.isVariant35()) {
                size = DisplayUtils.dpToPx(ctx, 50);
            } else {
                size = DisplayUtils.dpToPx(ctx, 70);
            }
            final int padding = DisplayUtils.dpToPx(ctx, 5);
            try {
                res = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

                final Bitmap shortcutIconMask =
                    BitmapFactory.decodeResource(ctx.getResources(),
                        R.drawable.shortcut_icon_mask);

                final Canvas canvas = new Canvas(res);

                final Drawable drawable = ViewUtils.getAppIcon(packageInfo);
                if(AppHelper.isVariant35() || AppHelper.isVariant1()) {
                    // If drawableToBitmap returns null, createScaledBitmap throws and the method
                    // returns null. The full-size icon is drawn first, and the mask is drawn over
                    // it.
                    final Bitmap scaledBitmap = Bitmap.createScaledBitmap(drawableToBitmap(drawable), size, size, false);
                    canvas.drawBitmap(scaledBitmap, 0, 0, null);

                    final Bitmap scaledMaskBitmap = Bitmap.createScaledBitmap(shortcutIconMask, size, size, false);
                    final Rect srcRect = new Rect(0, 0, size, size);
                    final Rect dstRect = new Rect(0, 0, size, size);
                    canvas.drawBitmap(scaledMaskBitmap, srcRect, dstRect, null);
                    canvas.save(Canvas.ALL_SAVE_FLAG);
                    canvas.restore();
                } else if (AppHelper.isVariant90()) {
                    // In this branch the icon fills the whole square and no mask is used.
                    drawable.setBounds(0, 0, size, size);
                    drawable.draw(canvas);
                } else {
                    // Default layout: the mask is the background, and the icon is inset by padding
                    // on every side. For example, a 70 dp size at 140 px with 10 px padding puts
                    // the icon in 10..130, 120 px wide.
                    final Bitmap scaledMaskBitmap = Bitmap.createScaledBitmap(shortcutIconMask, size, size, false);
                    final Rect srcRect = new Rect(0, 0, size, size);
                    final Rect dstRect = new Rect(0, 0, size, size);
                    canvas.drawBitmap(scaledMaskBitmap, srcRect, dstRect, null);
                    drawable.setBounds(padding, padding, size - padding, size - padding);
                    drawable.draw(canvas);
                }
            } catch (final Exception e) {
                res = null;
            } catch (final OutOfMemoryError e) {
                res = null;
            }
        }

        return res;
    }

    /**
     * Rebuilds the label with getShortcutLabel and an intent targeting LaunchDelegateActivity, so
     * the launcher can match an entry added with the same label and intent.
     */
    public static void removeAppShortcut(final Context ctx,
        final PackageInfo packageInfo) {
        final String shortcutName = getShortcutLabel(packageInfo);
        final Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");

        // Name of the shortcut.
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);

        // Target component of the intent.
        ComponentName cn = new ComponentName(ctx, LaunchDelegateActivity.class);
        Intent i = new Intent();
        i.setAction("com.zenralix.parallel.ACTION_LAUNCH_PACKAGE");
        i.setComponent(cn);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
        // EXTRA_LAUNCH_PACKAGE is added only under these two variants.
        if(AppHelper.isVariant90() || AppHelper.isVariant111()) {
            i.putExtra("EXTRA_LAUNCH_PACKAGE", packageInfo.packageName);
        }

        ctx.sendBroadcast(intent);
    }

    /**
     * Same removal as removeAppShortcut, but the caller supplies the label and package name
     * directly instead of a PackageInfo.
     */
    public static void removeShortcutForPackage(final Context ctx,
        final String shortcutName, final String packageName) {
        final Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");

        // Name of the shortcut.
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);

        // Target component of the intent.
        ComponentName cn = new ComponentName(ctx, LaunchDelegateActivity.class);
        Intent i = new Intent();
        i.setAction("com.zenralix.parallel.ACTION_LAUNCH_PACKAGE");
        i.setComponent(cn);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
        if(AppHelper.isVariant90() || AppHelper.isVariant111()) {
            i.putExtra("EXTRA_LAUNCH_PACKAGE", packageName);
        }

        ctx.sendBroadcast(intent);
    }

    /**
     * Uses the same first-four and stop-at-EmptyPackageInfo rules as createIconGrid, so the names
     * follow the grid's icon order. Each name is followed by ";", for example "a.b;c.d;", and an
     * empty list gives "".
     */
    public static String joinPackageNames(final List<PackageInfo> packageInfos) {
        final int childCount = Math.min(packageInfos.size(), 4);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < childCount; i++) {
            final PackageInfo packageInfo = packageInfos.get(i);
            if (packageInfo instanceof EmptyPackageInfo) {
                break;
            }
            sb.append(packageInfo.packageName).append(";");
        }

        return sb.toString();
    }
}
