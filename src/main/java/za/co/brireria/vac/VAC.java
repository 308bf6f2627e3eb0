/*
 * On first request, builds the Hilt application component by reflection, then injects the
 * application with it. After that it sets up process-wide services and records the app version and
 * start time in Config.
 */
package za.co.brireria.vac;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

import za.co.brireria.vac.notifications.Notifications;

/**
 * The application: root of the Hilt component tree (VAC_HiltComponents.SingletonC, which Dagger's
 * processor builds into DaggerVAC_HiltComponents_SingletonC) and the process-wide set-up.
 */
public class VAC extends Application implements GeneratedComponentManagerHolder {

    /**
     * The supplier runs only when the component is first requested, and onCreate makes that
     * request before anything else.
     */
    private final ApplicationComponentManager componentManager = new ApplicationComponentManager(() -> {
        // the component class is generated at build time from VAC_HiltComponents
        try {
            // Looks up the generated class in this class's package, calls its static builder(),
            // gives it an application context module for this application, then builds.
            Object builder = Class.forName(VAC.class.getPackage().getName() + ".DaggerVAC_HiltComponents_SingletonC")
                    .getMethod("builder").invoke(null);
            builder.getClass().getMethod("applicationContextModule", ApplicationContextModule.class)
                    .invoke(builder, new ApplicationContextModule(VAC.this));
            return builder.getClass().getMethod("build").invoke(builder);
        } catch (ReflectiveOperationException e) {
            // A missing generated class or method surfaces here as an unchecked error at
            // application start.
            throw new IllegalStateException("Hilt component not generated", e);
        }
    });

    @Override
    public GeneratedComponentManager<?> componentManager() {
        return componentManager;
    }

    @Override
    public Object generatedComponent() {
        return componentManager.generatedComponent();
    }

    @Override
    public void onCreate() {
        ((VAC_GeneratedInjector) generatedComponent()).injectVAC(this);
        // The injection above runs before super.onCreate, so injected fields are set before the
        // rest of start-up.
        super.onCreate();
        // Must come before any AndroidNetworking request, such as the fines lookup or the locality
        // refresh.
        AndroidNetworking.initialize(getApplicationContext());
        Notifications.ensureChannels(this);
        AppState.init(this);
        Util.initTTS(this);
        try {
            Config.APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure, APP_VERSION keeps its previous value and start-up carries on.
            Log.e(Config.TAG, "No package info: " + e.getMessage());
        }
        // Process start time in epoch milliseconds.
        Config.STARTED = System.currentTimeMillis();
    }
}
