/*
 * Wraps a service object in a Binder so a client in the same process can call the service directly
 * once bound.
 */
package com.meldaria.app;

import android.os.Binder;

/**
 * The binder that a local service returns from onBind; it hands the bound client the service.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
