// Stand-in for e-cology's com.engine.common.util.ServiceUtil: gives a service, a new instance each call.
package com.engine.common.util;

public class ServiceUtil {

    public static <T> T getService(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + clazz.getName(), e);
        }
    }
}
