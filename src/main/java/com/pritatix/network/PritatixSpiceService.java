/*
 * Configures the RoboSpice service that runs the app's Retrofit requests. It sets the server URL,
 * a Retrofit builder from RestAdapterFactory, the shared Gson converter, a cache persister and a
 * pool of two worker threads.
 */
package com.pritatix.network;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.ObjectPersisterFactory;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.retrofit.RetrofitObjectPersisterFactory;
import com.octo.android.robospice.retrofit.RetrofitSpiceService;
import com.pritatix.PritaTix;

import java.io.File;

import retrofit.RestAdapter;
import retrofit.converter.Converter;

public class PritatixSpiceService extends RetrofitSpiceService {

    /**
     * At most two requests run at once.
     */
    private static final int THREAD_COUNT = 2;

    @Override
    public void onCreate() {
        super.onCreate();
        // Requests typed to PritaTixService need this interface registered with the service.
        addRetrofitInterface(PritaTixService.class);
    }

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        CacheManager cacheManager = new CacheManager();
        // The cache uses the same Gson converter as network parsing, so cached results are stored
        // in the same JSON form. getCacheFolder returns null here.
        ObjectPersisterFactory persisterFactory = new RetrofitObjectPersisterFactory(application, getConverter(), getCacheFolder());
        // Cache writes happen in the background, so delivering a result does not wait for them.
        persisterFactory.setAsyncSaveEnabled(true);
        cacheManager.addPersister(persisterFactory);
        return cacheManager;
    }

    @Override
    protected String getServerUrl() {
        return RestAdapterFactory.pritaTixApiUrl;
    }

    @Override
    protected RestAdapter.Builder createRestAdapterBuilder() {
        // The cast requires the application object to be a PritaTix. Any other type throws
        // ClassCastException when the builder is created.
        PritaTix pritaTix = ((PritaTix) getApplication());
        // Hands the application, the URL from getServerUrl and the shared converter to the builder
        // factory.
        return RestAdapterFactory.provideBuilder(pritaTix, getServerUrl(), getConverter());
    }

    @Override
    protected Converter createConverter() {
        // Uses the same Gson setup as GsonFactory, so field naming and date format match
        // everywhere.
        return GsonFactory.provideGsonConverter();
    }

    @Override
    public int getThreadCount() {
        return THREAD_COUNT;
    }

    /**
     * Package-private. Its null return is what createCacheManager passes to the persister factory
     * as the folder.
     */
    File getCacheFolder() {
        return null;
    }

}
