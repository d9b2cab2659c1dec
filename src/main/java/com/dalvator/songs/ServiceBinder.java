package com.dalvator.songs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What the app's services return from onBind: a bound screen reads the service through
 * serviceRef. The reference is weak, so a screen that keeps the binder does not keep the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
