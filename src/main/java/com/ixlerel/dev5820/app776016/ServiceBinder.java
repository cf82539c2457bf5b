package com.ixlerel.dev5820.app776016;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients. The reference is weak, so a client holding the binder
 * does not keep a destroyed service alive; get() may return null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Only a weak reference is held, so read get() each time and check it for null.
        serviceRef = new WeakReference<>(service);
    }
}
