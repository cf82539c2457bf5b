package com.ixlerel.dev5820.app776016;

/**
 * A cancel flag set on one thread and polled on another.
 */
public class CancelSignal implements CancellableTask {
    /**
     * volatile, so a cancel on one thread is seen by the polling thread.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
