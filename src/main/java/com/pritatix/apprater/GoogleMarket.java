package com.pritatix.apprater;

import android.content.Context;
import android.net.Uri;

/**
 * The Google Play page of this app.
 */
public class GoogleMarket implements Market {

    @Override
    public Uri getMarketURI(Context context) {
        return Uri.parse("market://details?id=" + context.getPackageName());
    }
}
