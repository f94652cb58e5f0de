/*
 * Tracks one lifecycle state for an owner that is held only weakly, starting at INITIALIZED.
 * Events passed to handleLifecycleEvent and direct setCurrentState calls both end in moveToState,
 * which records the state only when it changes. getCurrentState reads the recorded value back.
 */
package com.zenralix.parallel;

import android.support.v4.util.ArrayMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class LifecycleRegistry extends Lifecycle {
    /**
     * Weak, so the registry does not keep its owner alive.
     */
    private final WeakReference<LifecycleOwner> lifecycleOwner;
    private State currentState;
    private boolean handlingEvent = false;

    public LifecycleRegistry(LifecycleOwner lifecycleOwner) {
        // created but not kept
        new ArrayMap<>();
        new ArrayList<>();
        this.lifecycleOwner = new WeakReference(lifecycleOwner);
        this.currentState = State.INITIALIZED;
    }

    public final void setCurrentState(State state) {
        moveToState(state);
    }

    public final void handleLifecycleEvent(Lifecycle.Event event) {
        State state;
        // Each event maps to the state the owner is in right after it: ON_STOP falls back to
        // CREATED and ON_PAUSE to STARTED. For example, a resumed owner that receives ON_PAUSE
        // moves from RESUMED to STARTED. Any other event, such as ON_ANY, throws.
        switch (event) {
            case ON_CREATE:
            case ON_STOP:
                state = State.CREATED;
                break;
            case ON_START:
            case ON_PAUSE:
                state = State.STARTED;
                break;
            case ON_RESUME:
                state = State.RESUMED;
                break;
            case ON_DESTROY:
                state = State.DESTROYED;
                break;
            default:
                throw new IllegalArgumentException("Unexpected event value " + event);
        }
        moveToState(state);
    }

    private void moveToState(State next) {
        if (this.currentState != next) {
            this.currentState = next;
            // The flag marks a pass in progress, so a call made while it is set only records the
            // new state.
            if (!this.handlingEvent) {
                this.handlingEvent = true;
                this.lifecycleOwner.get();
                this.handlingEvent = false;
            }
        }
    }

    @Override
    public final Lifecycle.State getCurrentState() {
        return this.currentState;
    }
}
