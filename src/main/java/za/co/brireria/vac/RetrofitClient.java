package za.co.brireria.vac;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import za.co.brireria.vac.interfaces.ApiService;

/**
 * Gives the Retrofit service of the site's server at Config.BASE_URL. The service is built again
 * when the base URL has changed since the last call. Answers are handed to the main thread, as
 * Retrofit does on Android, so callers' database and view work never runs beside the UI's.
 */
public class RetrofitClient {
    private static Retrofit retrofit;

    /**
     * Synchronized, so callers on different threads never build or replace the instance at the
     * same time.
     */
    public static synchronized ApiService getApiService() {
        // Rebuilt when Config.BASE_URL differs from the built base URL, for example after the
        // server setting changes.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(Config.BASE_URL)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(Config.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        // A new service proxy on each call; only the Retrofit instance is shared.
        return retrofit.create(ApiService.class);
    }
}
