package com.pritatix.network;

import com.pritatix.PritaTix;

import retrofit.Endpoint;
import retrofit.Endpoints;
import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.converter.Converter;

/**
 * Provide instances of the Retrofit RestAdapter
 */
public class RestAdapterFactory {

    // The system property "pritatix.api_url" points the app at another server, such as a local one.
    static final String pritaTixApiUrl = System.getProperty("pritatix.api_url", "https://api.photoapp.example");

    /**
     * BASIC logs only the request method and URL, plus the response status and timing. Headers and
     * bodies, including the access token, are not logged.
     */
    private static final RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.BASIC;

    private RestAdapterFactory() {
    }

    /**
     * Every adapter gets a RestClient with the long timeouts and an interceptor that adds token,
     * locale and version headers. Both hold PritaTix only weakly.
     */
    static RestAdapter.Builder provideBuilder(final PritaTix pritatix, Endpoint endpoint, Converter converter) {
        Client client = new RestClient(pritatix);
        return new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setConverter(converter)
                .setClient(client)
                .setRequestInterceptor(new RestRequestInterceptor(pritatix))
                .setLogLevel(logLevel);
    }

    /**
     * A fixed endpoint keeps the same base URL for the adapter's whole lifetime.
     */
    static RestAdapter.Builder provideBuilder(final PritaTix pritatix, String serverUrl, Converter converter) {
        Endpoint endpoint = Endpoints.newFixedEndpoint(serverUrl);
        return provideBuilder(pritatix, endpoint, converter);
    }

    static RestAdapter provideAdapter(final PritaTix pritatix, String serverUrl, Converter converter) {
        return provideBuilder(pritatix, serverUrl, converter).build();
    }

    /**
     * Default adapter for the app API, using the shared Gson converter.
     */
    public static RestAdapter provideAdapter(final PritaTix pritatix) {
        return provideAdapter(pritatix, pritaTixApiUrl, GsonFactory.provideGsonConverter());
    }
}
