/*
 * Creates a Retrofit proxy for a service interface, with Gson converting bodies and an OkHttp
 * client that sends the auth token as the Authorization header. The base URL is read on every
 * call, so a new proximate.api.url reaches only clients created after it is set.
 */
package io.telbevo.proximatesdk;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit clients for the beacon server, whose base URL is the system property
 * proximate.api.url.
 */
class ServiceGenerator {

    static final String API_URL_PROPERTY = "proximate.api.url";

    static <S> S createService(Class<S> serviceClass, String authToken) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // An empty token sends no Authorization header.
        if (authToken != null && !authToken.isEmpty()) {
            httpClient.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("Authorization", authToken).build()));
        }
        // Retrofit rejects a base URL without a trailing slash, so a value given in the property
        // must end in /.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(API_URL_PROPERTY, "http://localhost:8080/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build()
                .create(serviceClass);
    }
}
