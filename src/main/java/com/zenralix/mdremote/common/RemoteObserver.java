package com.zenralix.mdremote.common;

/**
 * Progress, status and command reports of the engine as a screen takes them.
 */
public abstract class RemoteObserver {

    public abstract void onProgressEvent(int event, String msg);

    public abstract void onCommandResult(int code, String data);

    public abstract void onStatusText(String status);

    public abstract void onLogText(String log);

    public abstract void onErrorText(String error);

    public abstract void onProgressState(int event, String msg, boolean done);

    public abstract void onCommandState(int code, String data, boolean done);

    public abstract void onRemoteMessage(String message);

    public abstract void onRemoteState(String message, boolean enabled);
}
