/*
 * Gives clients that bind in the same process the service instance itself, with no marshalling.
 */
package lk.dawaselagnapalapala.app;

import android.os.Binder;

/**
 * A local binder that hands the bound client the service object itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
