/*
 * Callback contract with one hook for a successful outcome and one for a failed one.
 */
package com.zenralix.parallel;

public interface ActionCallback {
    void onSuccess();

    void onFailure();
}
