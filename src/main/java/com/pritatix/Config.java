/*
 * Holds app-wide constants: the app name, the minimum password length, and keys for messaging,
 * analytics, crash reporting and in-app purchases.
 */
package com.pritatix;

public class Config {

    public static final String APP_NAME = "Pritatix";

    /**
     * Minimum number of characters a password must have.
     */
    public static final int PASSWORD_REQUIRED_LENGTH = 8;

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String FLURRY_API = "YOUR_FLURRY_API_KEY";

    public static final String CRITTERCISM_APP_ID = "YOUR_CRITTERCISM_APP_ID";

    public static final String IAP_KEY = "YOUR_IAP_PUBLIC_KEY";

    /**
     * The purchase key is held in seven separate parts alongside IAP_KEY.
     */
    public static final String IAP_KEY_1 = "YOUR_IAP_KEY_PART_1";
    public static final String IAP_KEY_2 = "YOUR_IAP_KEY_PART_2";
    public static final String IAP_KEY_3 = "YOUR_IAP_KEY_PART_3";
    public static final String IAP_KEY_4 = "YOUR_IAP_KEY_PART_4";
    public static final String IAP_KEY_5 = "YOUR_IAP_KEY_PART_5";
    public static final String IAP_KEY_6 = "YOUR_IAP_KEY_PART_6";
    public static final String IAP_KEY_7 = "YOUR_IAP_KEY_PART_7";

}
