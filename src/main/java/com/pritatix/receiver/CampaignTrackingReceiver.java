/*
 * Reads the "referrer" string extra of the received broadcast, pulls out the percent-encoded
 * utm_content value and stores it on the PritaTix instance as the short code. Referrers without
 * that key are ignored.
 */
package com.pritatix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pritatix.PritaTix;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    private static final String ENCODED_AND = "%26";
    private static final String ENCODED_EQUAL = "%3D";
    private static final String PLAY_STORE_REFERRER_KEY = "referrer";
    /**
     * The key ends in an encoded "=", so only a percent-encoded referrer matches; a plain
     * "utm_content=xyz" is skipped.
     */
    private static final String DATA_KEY = "utm_content"+ENCODED_EQUAL;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String referrerContent = extras.getString(PLAY_STORE_REFERRER_KEY);
        if(!TextUtils.isEmpty(referrerContent) && referrerContent.contains(DATA_KEY)) {
            // Start of the value, just past "utm_content%3D".
            int index = referrerContent.indexOf(DATA_KEY) + DATA_KEY.length();
            // The value runs to the next encoded "&" or to the end of the string:
            // "a%3Db%26utm_content%3Dxyz%26c%3Dd" gives "xyz".
            int end = referrerContent.indexOf(ENCODED_AND, index);
            String shortCode = referrerContent.substring(index, end > -1 ? end : referrerContent.length());

            PritaTix.get(context).setShortCode(shortCode);
        }
    }
}
