package com.zenralix.parallel.ui.operatingcenter;

/**
 * The operating-center card's host: told how the card was closed ("byClickAd", "byBack", ...).
 */
public interface OperatingCallback {
    void onAction(String action);
}
