/*
 * Asks the system for permissions that are still denied and reports the outcome to a
 * ResultReceiver from the launching intent. requestMissingPermissions checks the stored
 * "permanent_deny_permissions_set": a denied permission found there opens
 * SystemSetPermissionGuideActivity; otherwise the system dialog is shown.
 * onRequestPermissionsResult sends RESULT_OK when every permission is granted and RESULT_CANCELED
 * otherwise. After a "don't ask again" refusal it adds those permissions to the stored set and
 * opens the guide. After an ordinary refusal it shows a dialog whose button runs
 * requestMissingPermissions again.
 */
package com.zenralix.parallel.ui.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zenralix.parallel.R;
import com.zenralix.parallel.ipc.LocalBroadcastClient;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.PermissionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PermissionRequestActivity extends Activity {
    /**
     * The request code that onRequestPermissionsResult matches to recognise its own request.
     */
    private static final int TYPE_REQUEST_PERMISSION = 1;
    /**
     * Taken from the "extra_receiver" extra and passed on to the guide activity; it stays null
     * when the intent carries none.
     */
    private ResultReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any content is added, as the window-feature API requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(0, 0);
        // A restored instance finishes at once rather than issuing a second request.
        if( (savedInstanceState != null) ){
            this.finish();
        }else {
            final Intent intent = this.getIntent();
            if ((intent != null)) {
                this.receiver = intent.getParcelableExtra("extra_receiver");
            }
            requestMissingPermissions();
        }
    }

    public final void requestMissingPermissions(){
        // A null list means nothing is left to ask for, so the activity closes; finish also sends
        // the completion broadcast.
        final ArrayList<String> deniedPermissions = PermissionUtils.getDeniedPermissions(this.getApplicationContext());
        if ((deniedPermissions == null)) {
            finish();
        } else {
            final String[] permissions = new String[deniedPermissions.size()];
            deniedPermissions.toArray(permissions);
            // The permissions previously refused with "don't ask again", shared with
            // onRequestPermissionsResult through ConfigPreferences.
            final Set<String> permanentDeniedPermissions = ConfigPreferences.getInstance().getStringSetWithDefault("permanent_deny_permissions_set");
            boolean showed = false;
            if (permanentDeniedPermissions != null) {
                // Granted permissions are pruned from the stored set. The first still-denied
                // permission found in the set saves the set, sets showed and stops the loop. For
                // example, with [CAMERA, SEND_SMS], CAMERA now granted and both stored, CAMERA is
                // removed, SEND_SMS triggers the guide, and the set is saved without CAMERA.
                for ( final String permission : permissions) {
                    if ((ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)) {
                        if ((permanentDeniedPermissions.contains(permission))) {
                            permanentDeniedPermissions.remove(permission);
                        }
                    } else {
                        if ((permanentDeniedPermissions.contains(permission))) {
                            ConfigPreferences.getInstance().putStringSet2("permanent_deny_permissions_set", permanentDeniedPermissions);
                            showed = true;
                            break;
                        }
                    }
                }
                // If nothing stored blocked the request, the pruned set is still written back.
                if (!showed) {
                    ConfigPreferences.getInstance().putStringSet2("permanent_deny_permissions_set", permanentDeniedPermissions);
                }
            }
            if ((showed)) {
                startGuideActivity();
                finish();
            } else {
                // Runtime requests exist from API 23; the answer arrives in
                // onRequestPermissionsResult with TYPE_REQUEST_PERMISSION.
                if (Build.VERSION.SDK_INT >= 23) {
                    requestPermissions(permissions, TYPE_REQUEST_PERMISSION);
                }
            }
        }
    }

    /**
     *  启动用户引导
     */
    private void startGuideActivity() {
        // The guide starts single-top in a new task and receives the same receiver, so it can
        // report RESULT_OK once nothing is denied.
        final Intent intent = new Intent(this, SystemSetPermissionGuideActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_receiver", this.receiver);
        this.startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == TYPE_REQUEST_PERMISSION) {
            // Empty results, as when the request is interrupted, are reported as a cancel and end
            // the activity.
            if (grantResults.length == 0) {
                if (receiver != null) {
                    receiver.send(Activity.RESULT_CANCELED, null);
                }
                this.finish();
                return;
            }
            // A single denied entry makes the whole request count as denied.
            boolean denied = false;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    denied = true;
                    break;
                }
            }
            // The two checks exclude each other, so the receiver gets exactly one result per
            // completed request.
            if (denied && receiver != null) {
                receiver.send(Activity.RESULT_CANCELED,null);
            }
            if (!denied && receiver != null) {
                receiver.send(Activity.RESULT_OK,null);
            }
            if (denied) {
                boolean dontAskAgain = false;
                //判断有没有勾选 dont ask me again
                for (String permission : permissions) {
                    // After a refusal, a false rationale together with a non-granted state means
                    // the system will not prompt for this permission again.
                    if (!shouldShowRequestPermissionRationale(permission) && ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        dontAskAgain = true;
                        break;
                    }
                }
                if (dontAskAgain) {
                    startGuideActivity();
                    // Collects each permission denied in this result without a rationale. Merging
                    // them into the stored set makes the next requestMissingPermissions go
                    // straight to the guide instead of the system dialog.
                    ArrayList<String> permanentDeniedPermissions = new ArrayList<>();
                    for (int i = 0; i < permissions.length; i++) {
                        if (!shouldShowRequestPermissionRationale(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            permanentDeniedPermissions.add(permissions[i]);
                        }
                    }
                    if ((permanentDeniedPermissions.size() != 0)) {
                        final Set<String> stringSet = ConfigPreferences.getInstance().getStringSetWithDefault("permanent_deny_permissions_set");
                        // A missing stored set is replaced with a new HashSet, so the merge always
                        // has a target.
                        Set<String> permanentDeniedPermissionSet = stringSet != null ? stringSet : new HashSet<String>();
                        for (String permanentDeniedPermission : permanentDeniedPermissions) {
                            permanentDeniedPermissionSet.add(permanentDeniedPermission);
                        }
                        ConfigPreferences.getInstance().putStringSet2("permanent_deny_permissions_set", permanentDeniedPermissionSet);
                    }
                    this.finish();
                }else{
                    // This is an ordinary refusal that can still be asked again; the activity
                    // stays open behind the dialog until its button asks again.
                    if(denied){
                        final AlertDialog.Builder deniedAlertBuilder = new AlertDialog.Builder(this);
                        View alertView = LayoutInflater.from(this).inflate(R.layout.permission_denied_alert, null, false);
                        deniedAlertBuilder.setView(alertView);
                        Button confirmButton = (Button) alertView.findViewById(R.id.button_confirm);
                        // The dialog cannot be cancelled, so back or an outside touch cannot
                        // dismiss it; the confirm button is the way out.
                        deniedAlertBuilder.setCancelable(false);
                        final AlertDialog dialog = deniedAlertBuilder.create();
                        confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                requestMissingPermissions();
                            }
                        });
                        dialog.show();
                    }
                }
            }else {
                this.finish();
            }
        }
    }

    @Override
    public void finish() {
        // For the package name compared here, no broadcast is sent. Every other package sends
        // ACTION_FINISH_PERMISSION_REQUEST through LocalBroadcastClient before finishing.
        if (TextUtils.equals(this.getPackageName(), "com.vapp.aide.intl.arm64")) {
            super.finish();
        } else {
            final LocalBroadcastClient localBroadcastClient = LocalBroadcastClient.getInstance();
            Intent intent = new Intent("ACTION_FINISH_PERMISSION_REQUEST");
            localBroadcastClient.sendBroadcast(intent);
            super.finish();
        }
        // Turns off the close animation, matching the zero transition set in onCreate.
        this.overridePendingTransition(0, 0);
    }

    
}
