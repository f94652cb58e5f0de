package com.zenralix.doubleagent.utility;

/**
 * Watches a directory scan: the scanner asks isCancled every checkFrequency entries and hands
 * each result (type and value) to onResult.
 */
public interface IScanObserver {
    int checkFrequency();

    boolean isCancled();

    void onResult(int type, long result);
}
