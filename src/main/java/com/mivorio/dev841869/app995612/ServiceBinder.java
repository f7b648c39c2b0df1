/*
 * Each field is a WeakReference, so a client holding the binder does not keep the service object
 * alive; get() returns null once it has been collected, and clients must check for that.
 */
package com.mivorio.dev841869.app995612;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind it. The four fields hold the same reference
 * under the names that the clients read.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceReference;
    public final WeakReference<T> serviceRef;
    public final WeakReference<T> service;
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
        serviceRef = serviceReference;
        this.service = serviceReference;
        reference = serviceReference;
    }
}
