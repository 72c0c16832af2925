/*
 * Lets a bound client reach the service object through a weak reference.
 */
package com.quavefen.jenniesolosongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the running service. The reference is weak so that a client holding the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so a caller must check it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
