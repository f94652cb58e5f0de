/*
 * Declares a single callback for giving a screen the first chance to consume a back press.
 */
package com.zenralix.parallel.base;

public interface BackHandler {
    boolean handleBackPress();
}
