package za.co.brireria.vac;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import za.co.brireria.vac.interfaces.ApiService;

/**
 * Gives the Retrofit service of the site's server at Config.BASE_URL. The service is built again
 * when the base URL has changed since the last call.
 */
public class RetrofitClient {
    private static Retrofit retrofit;

    public static synchronized ApiService getApiService() {
        if (retrofit == null || !retrofit.baseUrl().toString().equals(Config.BASE_URL)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(Config.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit.create(ApiService.class);
    }
}
