package com.tencent.xbright.lebwebrtcsdk.internal;

import android.os.Handler;

import org.twebrtc.Logging;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps a listener in a proxy that posts each call to the handler's thread. The proxy is never
 * null: with a null target the calls are dropped, so callers need no null checks.
 */
public class ListenerProxyFactory {

    public static final String TAG = "ListenerProxyFactory";

    @SuppressWarnings("unchecked")
    public static <T> T create(final Class<T> iface, final T target, final Handler handler, final String tag) {
        InvocationHandler invocationHandler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, final Method method, final Object[] args) {
                // Object methods run on the calling thread and never reach the target, so proxies
                // compare by identity.
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            // toString names the interface and the target, for logs.
                            return iface.getSimpleName() + "Proxy(" + target + ")";
                    }
                }
                // Every call returns null before the target runs, so interface methods must return
                // void; a primitive return type would throw on unboxing.
                if (target == null) {
                    return null;
                }
                // Posted rather than run, so the caller never waits, and calls keep their order on
                // the handler's queue.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            method.invoke(target, args);
                        } catch (IllegalAccessException e) {
                            // Reflection access errors are rethrown unchecked, because
                            // Runnable.run cannot throw checked exceptions.
                            throw new IllegalStateException(e);
                        } catch (InvocationTargetException e) {
                            // A listener that throws fails on the handler's thread, as a direct call would.
                            Logging.e(tag != null ? tag : TAG, iface.getSimpleName() + "." + method.getName() + " failed", e.getCause());
                            throw new RuntimeException(e.getCause());
                        }
                    }
                });
                return null;
            }
        };
        // The interface's class loader defines the proxy, so iface must be an interface visible to
        // it.
        return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, invocationHandler);
    }
}
