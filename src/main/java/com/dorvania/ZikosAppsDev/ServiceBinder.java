package com.dorvania.ZikosAppsDev;

import android.os.Binder;

/**
 * Binder that hands a bound client the service itself
 *
 * @param <T> The class of the service
 */
public class ServiceBinder<T> extends Binder {
    /**
     * The binder carries the object itself, so only a client in the same process can cast and use
     * it.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Get the bound service
     *
     * @return the service
     */
    public T getService() {
        return service;
    }
}
