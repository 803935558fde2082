package com.melmevel.song;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind. Clients in this process get the service from
 * reference and call it directly.
 */
public class BinderWrapper<T> extends Binder {
    public final WeakReference<T> reference;

    public BinderWrapper(T service) {
        reference = new WeakReference<T>(service);
    }
}
