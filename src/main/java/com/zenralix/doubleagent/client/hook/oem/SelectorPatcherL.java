package com.zenralix.doubleagent.client.hook.oem;

/**
 * The engine carries the private fields of its pending-intent proxies on intent selectors
 * (IntentMaker). The patch for Lollipop's selector handling is not part of this source, so
 * register installs nothing.
 */
public class SelectorPatcherL {
    public static void register() {
    }
}
