package com.zenralix.mdremote.common;

/**
 * An event of the engine about one package of one clone user, as the home screen takes it.
 */
public abstract class RemoteEventListener {

    public abstract void onEvent(String packageName, String userId, int key);
}
