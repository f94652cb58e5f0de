/*
 * Handles the launch-package action: it reads a uid, package and source from the intent, starts
 * that package through MiddlewareActivity, then finishes. For some app variants it first checks,
 * in the context of a separate package, whether all required permissions are granted. If any are
 * missing, it shows a PermissionGuideView and acts as its listener, sending the user to the
 * app-details settings page or to the runtime permission prompt. Both result callbacks end in
 * finish() without launching. When ProcessClient is not ready, the launch is posted to the main
 * thread from a short-lived background thread instead of running at once.
 */
package com.zenralix.parallel.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.ProcessClient;
import com.zenralix.parallel.R;
import com.zenralix.parallel.sdkui.AppHelper;
import com.zenralix.parallel.sdkui.transsion.PermissionGuideView;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Description : Activity , for user launch normal package within the virtual universe
 */
public class LaunchDelegateActivity extends Activity implements PermissionGuideView.PermissionGuideListener {
    /**
     * Assigned only on the permission-guide path of onCreate.
     */
    private PermissionGuideView permissionGuideView;

    /**
     * Intents with any other action, or a null intent, do nothing here. A missing uid defaults to
     * -1, which later fails the uid < 0 check. An empty source becomes "shortcut".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean finish = false;
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zenralix.parallel.ACTION_LAUNCH_PACKAGE".equals(action)) {
                int launchUid = intent.getIntExtra("EXTRA_LAUNCH_UID", -1);
                if (launchUid + 2 != 0) {
                    intent.putExtra("test", 1/(launchUid+2));
                }
                String launchPackage = intent
                        .getStringExtra("EXTRA_LAUNCH_PACKAGE");
                String launchSource = intent
                        .getStringExtra("EXTRA_LAUNCH_SOURCE");
                if (TextUtils.isEmpty(launchSource))
                    launchSource = "shortcut";
                // Variant builds go through the permission check before launching. The toast for
                // variant 35 is informational only, and execution continues after it.
                if(AppHelper.isVariant35()||AppHelper.isVariant111()||AppHelper.isVariant1()){
                    if(AppHelper.isVariant35()&&isTargetAppMissing()) {
                        Toast.makeText(this,"原应用被冷藏，请取消冷藏后再使用分身",Toast.LENGTH_SHORT).show();
                    }
                    if(AppHelper.isVariant111()) {
                        AppHelper.setStatusBarColor(this, Color.parseColor("#2A364C"));
                    }
                    Context context;
                    try {
                        // createPackageContext throws if the package is absent. The catch
                        // then finishes the activity.
                        context = this.getApplicationContext().createPackageContext("com.vapp.aide.intl",Context.CONTEXT_IGNORE_SECURITY| Context.CONTEXT_INCLUDE_CODE);
                        // Permissions are checked against the other package's context. The denied
                        // list goes to the guide view, and the activity stays open until
                        // onPermissionsRequested or a result callback finishes it.
                        if(!PermissionUtils.hasAllPermissions(context,PermissionUtils.allPermissions)) {
                            setContentView(R.layout.sdk_activity_permission_guide);
                            AppHelper.setStatusBarColor(this, getResources().getColor(R.color.cr_transton_permission_color));
                            permissionGuideView = (PermissionGuideView) findViewById(R.id.guide_view);
                            permissionGuideView.setPermissionGuideListener(this);
                            ArrayList<String> deniedPermissions = PermissionUtils.getDeniedPermissions(context);
                            permissionGuideView.setPermissions(deniedPermissions);
                        }else{//授权完成立即启动,再来一次
                            // With everything granted, the stored permanently-denied set is
                            // cleared to null before launching.
                            ConfigPreferences.getInstance().putStringSet2("permanent_deny_permissions_set",null);
                            // An invalid uid or package finishes at once. Otherwise
                            // launchWithSource finishes the activity itself.
                            if (launchUid < 0 || TextUtils.isEmpty(launchPackage))
                                finish = true;
                            else
                                launchPackage(this, launchUid, launchPackage,
                                        launchSource);
                            if (finish)
                                finish();
                        }
                    }catch (Exception e){
                        // This also catches exceptions from the permission helpers and from the
                        // launch itself, ending the activity without a launch.
                        finish();
                    }
                }else {
                    // Non-variant builds skip the permission check but apply the same validation.
                    if (launchUid < 0 || TextUtils.isEmpty(launchPackage)) {
                        finish = true;
                    }
                    else
                        launchPackage(this, launchUid, launchPackage,
                                launchSource);
                    if (finish) {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * If isPermanentlyDenied reports a permanent denial, the app-details settings page opens with
     * request 22, and its return finishes via onActivityResult. Otherwise, on API 23 and up, the
     * runtime prompt uses request 100. Below API 23 neither happens and the activity stays open.
     */
    @Override
    public void onPermissionsRequested(List<String> denyPermissions) {
        AppHelper.setStatusBarColor(this, getResources().getColor(android.R.color.transparent));
        String[] permissions = denyPermissions.toArray(new String[denyPermissions.size()]);
        if (AdManager.AdPolicy.isPermanentlyDenied(this, permissions)) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(intent, 22);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions,100);
        }
    }

    /**
     * Returns true when either creating the package context or looking up its ApplicationInfo
     * throws.
     */
    private boolean isTargetAppMissing(){
        Context context;
        boolean targetAppMissing = false;
        try{
            context = this.getApplicationContext().createPackageContext("com.vapp.aide.intl",Context.CONTEXT_IGNORE_SECURITY| Context.CONTEXT_INCLUDE_CODE);
            context.getPackageManager().getApplicationInfo(context.getPackageName(),0);
        }catch (Exception ex){
            targetAppMissing = true;
        }
        return targetAppMissing;
    }

    /**
     * When ProcessClient is ready, the launch runs synchronously. Otherwise the thread only posts
     * to the main looper, so the launch runs on the main thread after onCreate returns. Readiness
     * is not checked again.
     */
    private static void launchPackage(final Activity activity,final int launchUid,
                                      final String launchPackage, final String launchSource) {
        if (!ProcessClient.getInstance(activity).isReady()) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            launchWithSource(activity, launchUid,
                                    launchPackage, launchSource);
                        }
                    });
                }
            };
            thread.start();
        } else {
            launchWithSource(activity, launchUid,
                    launchPackage, launchSource);
        }
    }

    /**
     * Package-private and static, so other activities in this package can reuse it. Both outcomes
     * finish the activity.
     */
    static void launchWithSource(Activity activity, int uid, String pkg, String src) {
        DAApp appContext = DAApp.getInstance();
        boolean isShowToActivity = PackageClient.getInstance(appContext).isPluginPackage(uid, pkg);
        // The launch happens only when isPluginPackage returns true. Otherwise a failure toast
        // is shown.
        if(isShowToActivity) {
            MiddlewareActivity.launchPackage(activity, uid, pkg, src);
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.failed_to_start_app, Toast.LENGTH_LONG).show();
        }
        // The isFinishing check skips a second finish when the activity is already finishing.
        if(!activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Returning from the settings page (request 22) finishes without re-checking permissions or
     * launching, so the user must start the launch again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    /**
     * Only request 100 is inspected. For example, grantResults [GRANTED, DENIED] sets grantFailure
     * at the second entry, and permanent denials are then saved through savePermanentlyDenied. The
     * activity finishes in every case, so even a full grant does not launch here; the next launch
     * takes the all-granted branch in onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            boolean grantFailure = false;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    grantFailure = true;
                    break;
                }
            }
            if (grantFailure) {
                if (AdManager.AdPolicy.isPermanentlyDenied(this, permissions)) {
                    AdManager.AdPolicy.savePermanentlyDenied(this, permissions, grantResults);
                }
            }
        }
        finish();
    }
}
