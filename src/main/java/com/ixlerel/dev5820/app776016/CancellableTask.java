package com.ixlerel.dev5820.app776016;

/**
 * Work that another thread may ask to stop; the worker polls isCancelled.
 */
public interface CancellableTask {
    /**
     * Only asks to stop. The work ends when the worker next polls isCancelled.
     */
    void cancel();

    boolean isCancelled();
}
