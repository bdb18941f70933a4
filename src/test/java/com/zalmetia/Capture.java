/*
 * Builds, for tests, the result Intent that a granted screen-capture prompt would return: a Binder
 * holding a dynamic IMediaProjection proxy, put under MediaProjectionManager's projection extra.
 */
package com.zalmetia;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import java.lang.reflect.Proxy;

/** Plays the system's part in a granted screen-capture request. */
public class Capture {

    public static Intent grant() {
        final Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                Capture.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    // The proxy answers any boolean call with true, any int call with 0, asBinder
                    // with the binder, and anything else with null.
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0
                            : method.getName().equals("asBinder") ? binder : null;
                });
        // attachInterface lets a local lookup on the binder return the proxy within the same
        // process.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }
}
