/*
 * A generic Binder that gives an in-process client a direct reference to the service object, so
 * the client calls its methods without IPC.
 */
package com.dalviza.dynamite.Fuazan;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind: it hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
