/*
 * Host contract, told when the staggered flips begin and when the last slice finishes.
 */
package com.zenralix.parallel.ui.ads;

public interface RotationCallback {
    void onRotationStart();
    void onRotationEnd();
}
