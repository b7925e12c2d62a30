/* Stand-in for the kd.bos platform: calls the in-process stand-in class kd.bos.servicehelper.dispatch.<app>.<service>. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;

/**
 * Routes each call by app and service alone, never reading cloud or factory; the first public
 * method matching the name and argument count runs on a new no-argument instance.
 */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        return invoke(app, service, method, args);
    }

    public static Object invokeService(String factory, String app, String service, String method, Object... args) {
        return invoke(app, service, method, args);
    }

    private static Object invoke(String app, String service, String method, Object[] args) {
        Object[] params = args == null ? new Object[0] : args;
        String className = "kd.bos.servicehelper.dispatch." + app + "." + service;
        Class<?> cls;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new KDException("service not found: " + className);
        }
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == params.length) {
                try {
                    return m.invoke(cls.getDeclaredConstructor().newInstance(), params);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDException(String.valueOf(cause));
                } catch (ReflectiveOperationException e) {
                    throw new KDException("service not callable: " + className + "." + method + " (" + e + ")");
                }
            }
        }
        throw new KDException("service not found: " + className + "." + method);
    }
}
