/*
 * Implements the recovery-system binder interface locally, and none of its methods call the real
 * service. setupBcb reports false, clearBcb reports true, rebootRecoveryWithCommand returns
 * without acting, and the remaining calls report failure.
 */
package com.zenralix.doubleagent.client.hook;

import android.content.IntentSender;
import android.os.IRecoverySystem;
import android.os.IRecoverySystemProgressListener;
import android.os.RecoverySystem;
import android.os.RemoteException;

public class IRecoverySystemHook extends IRecoverySystem.Stub {
    public static final String SERVICE_NAME = "recovery";

    @Override
    public boolean setupBcb(String command) throws RemoteException {
        return false;
    }
    @Override
    public boolean clearBcb() throws RemoteException {
        // clearBcb is the only method here that reports success.
        return true;
    }
    @Override
    public void rebootRecoveryWithCommand(String command) throws RemoteException {

    }

    // The calls below are the ones newer platforms added to this interface; each reports failure
    // and does nothing.
    @Override
    public boolean allocateSpaceForUpdate(String packageFilePath) throws RemoteException {
        return false;
    }

    @Override
    public boolean uncrypt(String packageFile, IRecoverySystemProgressListener listener) throws RemoteException {
        return false;
    }

    @Override
    public boolean requestLskf(String packageName, IntentSender sender) throws RemoteException {
        return false;
    }

    @Override
    public boolean clearLskf(String packageName) throws RemoteException {
        return false;
    }

    @Override
    public boolean isLskfCaptured(String packageName) throws RemoteException {
        return false;
    }

    @Override
    public int rebootWithLskfAssumeSlotSwitch(String packageName, String reason) throws RemoteException {
        // Both Lskf reboot variants return the unspecified reboot error code from RecoverySystem.
        return RecoverySystem.RESUME_ON_REBOOT_REBOOT_ERROR_UNSPECIFIED;
    }

    @Override
    public int rebootWithLskf(String packageName, String reason, boolean slotSwitch) throws RemoteException {
        return RecoverySystem.RESUME_ON_REBOOT_REBOOT_ERROR_UNSPECIFIED;
    }
}
