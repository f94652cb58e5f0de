package com.zenralix.parallel;

/**
 * The states an owner passes through and the events that move it between them. Only the current
 * state can be read: LifecycleRegistry keeps no observers, so this is not the support library's
 * android.arch.lifecycle.Lifecycle (that one needs addObserver/removeObserver).
 */
public abstract class Lifecycle {

    public abstract State getCurrentState();

    public enum Event {
        ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY
    }

    public enum State {
        DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED
    }
}
