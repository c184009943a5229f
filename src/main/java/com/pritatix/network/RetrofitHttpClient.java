/*
 * Opens Retrofit's connections through OkHttp with a 60 second connect timeout and an 85 second
 * read timeout. Each instance builds its own OkHttpClient when it is created, and every request
 * opens a fresh HttpURLConnection from it.
 */
package com.pritatix.network;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;

/**
 * HTTP client for Retrofit
 */
public class RetrofitHttpClient extends UrlConnectionClient {
    /**
     * 60 * 1000 = 60000 ms; the read limit below is 85 * 1000 = 85000 ms.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 60 * 1000;
    private static final int READ_TIMEOUT_MILLIS = 85 * 1000;

    private final OkUrlFactory factory = generateDefaultOkUrlFactory();


    private static OkUrlFactory generateDefaultOkUrlFactory() {

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        client.setReadTimeout(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        return new OkUrlFactory(client);
    }

    @Override
    protected HttpURLConnection openConnection(Request request) throws IOException {
        HttpURLConnection connection = factory.open(new URL(request.getUrl()));
        // The timeouts are set again on each connection, so they hold whatever values the
        // connection starts with.
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        return connection;
    }
}
