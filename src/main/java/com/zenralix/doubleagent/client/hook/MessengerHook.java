package com.zenralix.doubleagent.client.hook;

/**
 * Set up before any service hook is installed (HookManager.registerHooks). What it rewrote in
 * the Messenger channel is not part of this source, so init installs nothing.
 */
public class MessengerHook {
    public static void init() {
    }
}
