package com.zenralix.doubleagent.client.hook;

import android.os.RemoteException;
import android.os.a;

public class IRecoverySystemHook extends a.a_2 {
    public static final String SERVICE_NAME = "recovery";

    /**
     * Always reports failure and stores nothing.
     */
    @Override
    public boolean setupBcb(String command) throws RemoteException {
        return false;
    }
    /**
     * Always reports success without doing anything.
     */
    @Override
    public boolean clearBcb() throws RemoteException {
        return true;
    }
    /**
     * Does nothing, so no reboot starts here.
     */
    @Override
    public void rebootRecoveryWithCommand(String command) throws RemoteException {

    }
}
