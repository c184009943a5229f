/*
 * Supplies the store page URI that AppRater.rateNow opens for rating.
 */
package com.pritatix.apprater;

import android.content.Context;
import android.net.Uri;

public interface Market {

    Uri getMarketURI(Context context);
}
