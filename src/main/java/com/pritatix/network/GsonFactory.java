/*
 * Builds one lazily created Gson with the app's JSON rules and wraps it as a Retrofit converter.
 */
package com.pritatix.network;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pritatix.model.deserializer.EventLogResultDeserializer;
import com.pritatix.model.networkResult.EventLogResult;

import retrofit.converter.GsonConverter;

public class GsonFactory {

    /**
     * Created on the first provideGson call and reused after that.
     */
    private static Gson gson;

    private GsonFactory() {
    }

    public static Gson provideGson() {
        if (gson == null) {
            // Java fields map to lower-case underscored JSON names, so groupId reads and writes as
            // "group_id". EventLogResult goes through its own deserializer, and null fields are
            // written out, not dropped.
            gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd HH:mm:ssZ")
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .registerTypeAdapter(EventLogResult.class, new EventLogResultDeserializer())
                    .serializeNulls()
                    .create();
        }
        return gson;
    }

    /**
     * Package-private. Each call wraps the shared Gson in a new converter.
     */
    static GsonConverter provideGsonConverter() {
        return new GsonConverter(provideGson());
    }

}
