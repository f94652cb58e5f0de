/*
 * Declares one accessor that returns a Lifecycle object.
 */
package com.zenralix.parallel;

public interface LifecycleOwner {
    Lifecycle getLifecycle();
}
