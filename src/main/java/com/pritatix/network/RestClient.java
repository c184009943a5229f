package com.pritatix.network;

import com.pritatix.PritaTix;

import java.lang.ref.WeakReference;

/**
 * HTTP client for Retrofit
 */
class RestClient extends RetrofitHttpClient {

    /**
     * Held weakly so this client never keeps PritaTix from being collected.
     */
    private final WeakReference<PritaTix> pritatixWeakReference;

    public RestClient(final PritaTix pritatix) {
        pritatixWeakReference = new WeakReference<>(pritatix);
    }

}
