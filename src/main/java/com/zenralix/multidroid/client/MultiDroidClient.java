package com.zenralix.multidroid.client;

/**
 * The client of a clone process, made by DAApp in every process that is neither the main one nor
 * the engine's; the engine client itself is DAClient.
 */
public final class MultiDroidClient {
    private static MultiDroidClient instance;

    /**
     * Created on the first call and reused after that.
     */
    public static synchronized MultiDroidClient getInstance() {
        if (instance == null) {
            instance = new MultiDroidClient();
        }
        return instance;
    }

    private MultiDroidClient() {
    }
}
