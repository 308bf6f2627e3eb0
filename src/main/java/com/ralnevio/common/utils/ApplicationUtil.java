/*
 * Gets the process's Application context without a passed-in Context by reflectively calling
 * ActivityThread.currentActivityThread() and then getApplication() on the result. Any reflection
 * failure is swallowed and, like a null Application, yields null.
 */
package com.ralnevio.common.utils;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ApplicationUtil {
    
    public static Context getApplicationContext() {
        Application application = null;
        try {
            final Class<?> activityThread = Class.forName("android.app.ActivityThread");
            final Method currentActivityThread = activityThread.getMethod("currentActivityThread");
            // currentActivityThread is static, so there is no receiver.
            final Object at = currentActivityThread.invoke(null, (Object[])null);
            final Method getApplication = activityThread.getMethod("getApplication");
            application = (Application) getApplication.invoke(at, (Object[])null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ignored) {
        }
        return application != null ? application.getApplicationContext() : null;
    }
}
