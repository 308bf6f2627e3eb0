/*
 * Finds public methods by name through reflection and invokes them, logging and returning null
 * instead of throwing when a step fails. The Object overload gets the object's class by name and
 * hands it to the Class overload. executeCallback then invokes the Method it gets. A null result
 * can mean a failed lookup or call, or a method that returned null or is void.
 */
package com.ralnevio.common.references;

import com.ralnevio.common.utils.RegulaLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReferenceManager {

    public static Method getExecutionCallbackMethod(Class<?> clazz, String method, Class<?>... parameterTypes) {
        if (clazz == null) {
            RegulaLog.e("Execution method cannot be called, because source class is null");
            return null;
        }
        try {
            // getMethod sees only public methods, inherited ones included, so a private or
            // protected callback is reported as missing.
            final Method m = clazz.getMethod(method, parameterTypes);
            return m;
        } catch (NoSuchMethodException e) {
            RegulaLog.e("Make sure that called method '" + method +
                    "' is implemented for class '" + clazz.getName() + "'");
            return null;
        }
    }

    public static Method getExecutionCallbackMethod(Object object, String method, Class<?>... parameterTypes) {
        if (object == null) {
            RegulaLog.e("Execution method cannot be called, because source object is null");
            return null;
        }
        try {
            // Class.forName(String) loads through ReferenceManager's own class loader, so a class
            // that loader cannot see is logged as a missing method.
            final Class<?> clazz = Class.forName(object.getClass().getName());
            return getExecutionCallbackMethod(clazz, method, parameterTypes);
        } catch (ClassNotFoundException e) {
            RegulaLog.e("Make sure that called method '" + method +
                    "' is implemented for class '" + object.getClass().getName() + "'");
            return null;
        }
    }

    /**
     * The object may be null when the method is static, since invoke ignores the receiver then.
     */
    public static Object executeCallback(Object object, Method method, Object... args) {
        if (method == null) {
            RegulaLog.e("Execution method cannot be called, because method is null");
            return null;
        }
        // Stays empty only if an exception gives no message.
        String error = "";
        try {
            // IllegalArgumentException from mismatched args is not caught and reaches the caller.
            return method.invoke(object, args);
        } catch (IllegalAccessException e) {
            error = e.getMessage();
        } catch (InvocationTargetException e) {
            error = e.getMessage();
        }
        RegulaLog.e("Callback '" + method + "' method has not been called, error: " +
                " '" + error);
        return null;
    }
}
