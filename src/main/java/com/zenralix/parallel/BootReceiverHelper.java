package com.zenralix.parallel;

import com.zenralix.parallel.receiver.ParallelPackageReceiver;
import com.zenralix.parallel.receiver.SnsInviteReceiver;
import com.zenralix.parallel.ui.ads.inapp.InAppFloatIconReceiver;

/**
 * Registers, when the engine's process starts, the receivers that follow the app's local
 * broadcasts from every process: clone package changes (re-sent as parallel.intent.action.PACKAGE_*)
 * and clone launches and resumes (counted for the invite prompt; the floating message icon over a
 * clone's screen).
 */
public final class BootReceiverHelper {
    private BootReceiverHelper() {
    }

    public static void init(DAApp app) {
        new ParallelPackageReceiver().register();
        new SnsInviteReceiver().register();
        new InAppFloatIconReceiver().register();
    }
}
