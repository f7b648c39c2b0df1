/*
 * A one-way flag: once cancelled it stays set, and volatile lets a reading thread see the change.
 */
package com.mivorio.dev841869.app995612;

/**
 * Set on one thread to stop a load or save running on another.
 */
public final class CancelFlag {

    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
