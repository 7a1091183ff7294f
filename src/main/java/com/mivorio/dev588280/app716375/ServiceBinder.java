package com.mivorio.dev588280.app716375;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to its clients. It holds the service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
