package com.zenralix.parallel.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.Toast;

import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.R;
import com.zenralix.parallel.install.AppInstallProvider;

import java.io.File;

/**
 * Description : 隐身安装引导弹窗，拷贝成功后引导用户卸载外部应用
 */
public final class IncognitoInstallGuideActivity extends AppCompatActivity
{

    private static String copySuccessExtra = "extra_copy_success";
    // 需要卸载的包名
    String targetPackage;
    private PackageInfo packageInfo;
    private CharSequence appLabel;

    public static File getApkCacheFile(String packageName) {
        // The copied APK sits directly in the app cache dir as "<package>.apk". For example,
        // "com.example.app" maps to cache/com.example.app.apk. clearCache deletes this same path.
        File apkCacheDir = new File(DAApp.getInstance().getCacheDir(), packageName + ".apk");
        return apkCacheDir;
    }

    public static void startInstallGuide(Context context, String packageName, int from,
                                         boolean copySuccess) {
        Intent it = new Intent();
        // NEW_TASK is required because the context may be an Application or Service rather than an
        // Activity.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setClass(context, IncognitoInstallGuideActivity.class);
        it.putExtra("EXTRA_PACKAGE_NAME", packageName);
        it.putExtra(copySuccessExtra, copySuccess);
        context.startActivity(it);

        // 调用页面来源
        switch (from) {
            // 0 means the home screen and 1 the incognito install flow. Any other value starts the
            // dialog but logs nothing.
            case 0:
                Analytics.logEvent("event_incognito_install_dialog_pop_from_home", packageName);
                break;
            case 1:
                Analytics.logEvent("event_incognito_install_dialog_pop_from_incognito_install",
                        packageName);
                break;
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        PackageManager pm = getPackageManager();
        targetPackage = intent.getStringExtra("EXTRA_PACKAGE_NAME");
        boolean isCopySuccess = intent.getBooleanExtra(copySuccessExtra, false);
        try {
            // An uninstalled or unknown package ends the activity before any dialog is built. The
            // return keeps loadLabel from using a null packageInfo.
            packageInfo = pm.getPackageInfo(targetPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            finish();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This must run before the window decor is created, i.e. before any content is set. On
            // M and later the activity window is fully transparent, so only the dialog is seen.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().getAttributes().alpha = 0.f;
        }
        appLabel = packageInfo.applicationInfo.loadLabel(pm);
        getApplicationInfo().loadLabel(pm);

        if (isCopySuccess) {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setLayout(R.layout.dialog_no_icon);
            builder.setHeaderImage(R.drawable.explain_background);
            builder.setMessage(getString(R.string.action_uninstall_format, appLabel));
            // This, together with the empty onBackPressed, means only the dialog buttons can close
            // the screen.
            builder.setCancelable(false);
            OnClickListener btnListener = new OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Analytics.logEvent("event_incognito_install_uninstall_dialog_by_user_cancel",
                                    targetPackage);
                            // 移除apk缓存，安装类型由5改为2
                            clearCache();
                            Toast.makeText(IncognitoInstallGuideActivity.this,
                                    getString(R.string.install_canceled),
                                    Toast.LENGTH_LONG).show();
                            // Selection args bind in placeholder order: package_name, install_type
                            // "5", install_status "100". Only a row still marked type 5 with
                            // status 100 is moved to type 2, status 101.
                            String orCauses = "install_status = ?";
                            String clause_start =
                                    AdManager.AdPolicy
                                            .concatenateWhere(AdManager.AdPolicy.concatenateWhere(
                                                                       "package_name = ?",
                                                                       "install_type = ?"),
                                                    orCauses);
                            ContentValues updateUninstallType = new ContentValues();
                            updateUninstallType.put("install_type", 2);
                            updateUninstallType.put("install_status", 101);
                            IncognitoInstallGuideActivity.this.getContentResolver().update(
                                    AppInstallProvider.InstallColumns.CONTENT_URI,
                                    updateUninstallType,
                                    clause_start,
                                    new String[]{
                                            targetPackage,
                                            Integer.toString(5),
                                            Integer.toString(100)});
                            // Cancel ends the screen here. No uninstall result will arrive.
                            dialog.dismiss();
                            finish();// 直接finish
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Analytics.logEvent("event_incognito_install_uninstall_dialog_by_user_confirm",
                                    targetPackage);
                            Intent uninstallIntent =
                                    new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                            uninstallIntent.setData(Uri.parse("package:" + targetPackage));
                            // Without EXTRA_RETURN_RESULT the uninstaller reports no result code,
                            // and onActivityResult could not tell success from failure.
                            uninstallIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                            IncognitoInstallGuideActivity.this
                                    .startActivityForResult(uninstallIntent, 1);
                            // Only the dialog is dismissed. The activity stays open until
                            // onActivityResult finishes it.
                            dialog.dismiss();
                            break;
                    }
                }
            };
            builder.setPositiveButton(R.string.uninstall, btnListener);
            builder.setNegativeButton(android.R.string.cancel, btnListener);
            final AlertDialog dialog = builder.create();
            // Dialog buttons exist only once the dialog is shown, so their colours are set in
            // onShow rather than after create().
            dialog.setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.cr_used_color_red));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.cr_color_primary));
                }
            });
            dialog.show();
            Analytics.logEvent("event_incognito_install_uninstall_dialog_pop", targetPackage);
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setLayout(R.layout.dialog_no_icon);
            builder.setHeaderImage(R.drawable.ic_privated_space);
            builder.setMessage(R.string.incognito_install_copy_apk_failed_hint);
            // The copy-failure dialog has only OK, which logs and finishes. No cache or table row
            // is touched on this path.
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Analytics.logEvent("event_incognito_install_dialog_uninstall_copy_fail_ok",
                                    targetPackage);
                            dialog.dismiss();
                            finish();
                            break;
                    }
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.cr_color_primary));
                }
            });
            dialog.show();
        }
    }

    @Override
    protected final void onStart() {
        super.onStart();
        // Runs on every start and is paired with the M-only transparent window set up in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setVisible(true);
        }
    }

    private void clearCache() {
        IncognitoInstallGuideActivity.getApkCacheFile(targetPackage).delete();
        File lib = new File(getCacheDir().getAbsolutePath(), targetPackage);
        // File.delete removes a directory only when it is empty, so the direct children are
        // deleted before lib itself.
        if (lib.isDirectory()) {
            File[] files = lib.listFiles();
            for (File f : files) {
                f.delete();
            }
        }
        lib.delete();
    }

    // 提示后清理缓存并删除该包的安装记录
    void discardCopiedApk(String packageName) {
        // Unlike the cancel button, which rewrites the matching row, this removes every install
        // row for the package, whatever its type or status.
        Toast.makeText(this, R.string.incognito_install_failed, Toast.LENGTH_LONG).show();
        clearCache();
        getContentResolver().delete(AppInstallProvider.InstallColumns.CONTENT_URI,
                "package_name = ?", new String[]{packageName});
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including the user backing out of the uninstaller, is
        // logged as a failure. The activity finishes in both cases.
        if (resultCode == Activity.RESULT_OK) {
            Analytics.logEvent("event_incognito_install_uninstall_external_app_success", targetPackage);
            final Intent intent = new Intent();
            intent.setClass(this, HomeActivity.class);
            intent.putExtra("com.zenralix.parallel.EXTRA_LAUNCH_SOURCE", "incognito_install");
            // SINGLE_TOP lets an existing HomeActivity on top receive the intent instead of
            // stacking a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            Analytics.logEvent("event_incognito_install_uninstall_external_app_fail", targetPackage);
        }
        finish();
    }

    /***
     * 拦截返回键
     */
    @Override
    public final void onBackPressed() {
    }
}
