/*
 * Default IScanObserver base for subclasses: it never reports a cancellation and always returns 20
 * as its check frequency.
 */
package com.zenralix.parallel.utility;

import com.zenralix.doubleagent.utility.IScanObserver;

abstract class DefaultScanObserver implements IScanObserver{
    @Override
    public boolean isCancled() {
        return false;
    }

    @Override
    public int checkFrequency() {
        return 20;
    }
}
