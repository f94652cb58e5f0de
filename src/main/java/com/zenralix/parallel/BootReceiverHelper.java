package com.zenralix.parallel;

import com.zenralix.parallel.receiver.ParallelPackageReceiver;
import com.zenralix.parallel.receiver.SnsInviteReceiver;

/**
 * Registers, when the engine's process starts, the receivers that follow the app's local
 * broadcasts from every process: clone package changes (re-sent as parallel.intent.action.PACKAGE_*)
 * and clone launches and resumes (counted for the invite prompt).
 */
public final class BootReceiverHelper {
    private BootReceiverHelper() {
    }

    public static void init(DAApp app) {
        new ParallelPackageReceiver().register();
        new SnsInviteReceiver().register();
    }
}
