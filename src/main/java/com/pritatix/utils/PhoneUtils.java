package com.pritatix.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Country calling codes and phone numbers in the form the server keeps: digits only, country code
 * first, no "+". For example "+44 7700 900123" and "07700 900123" in the UK both give
 * "447700900123".
 */
public class PhoneUtils {

    private static final String PREF_COUNTRY_CODE = "pref_country_code";
    private static final int DEFAULT_COUNTRY_CODE = 86;
    private static final Map<String, Integer> CALLING_CODES = new HashMap<String, Integer>();

    static {
        CALLING_CODES.put("cn", 86);
        CALLING_CODES.put("hk", 852);
        CALLING_CODES.put("tw", 886);
        CALLING_CODES.put("sg", 65);
        CALLING_CODES.put("my", 60);
        CALLING_CODES.put("jp", 81);
        CALLING_CODES.put("kr", 82);
        CALLING_CODES.put("in", 91);
        CALLING_CODES.put("us", 1);
        CALLING_CODES.put("ca", 1);
        CALLING_CODES.put("gb", 44);
        CALLING_CODES.put("au", 61);
        CALLING_CODES.put("de", 49);
        CALLING_CODES.put("fr", 33);
    }

    /**
     * Calling code of the SIM's country, else of the network's, else 86.
     */
    public static int getTelephoneCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm.getSimCountryIso();
        if (iso == null || iso.isEmpty()) {
            iso = tm.getNetworkCountryIso();
        }
        Integer code = iso == null ? null : CALLING_CODES.get(iso.toLowerCase(Locale.US));
        return code != null ? code : DEFAULT_COUNTRY_CODE;
    }

    /**
     * countryCode carries its "+", e.g. "+86". Spaces, dashes and brackets in the number are allowed.
     */
    public static boolean isValidPhoneNumber(String countryCode, String phoneNumber) {
        return countryCode.matches("\\+\\d{1,4}") && phoneNumber.replaceAll("[\\s()-]", "").matches("\\d{5,15}");
    }

    /**
     * Stored without "+".
     */
    public static void setCountryCode(Context context, String countryCode) {
        AppUtils.getSharedPreferences(context).edit()
                .putString(PREF_COUNTRY_CODE, countryCode.replace("+", "")).apply();
    }

    /**
     * The stored code, else the device's; never null.
     */
    public static String getCountryCode(Context context) {
        String countryCode = AppUtils.getSharedPreferences(context).getString(PREF_COUNTRY_CODE, null);
        return countryCode != null ? countryCode : String.valueOf(getTelephoneCountryCode(context));
    }

    /**
     * A number with "+" or "00" already holds its country code; any other gets countryCode in
     * place of its leading zeros.
     */
    public static String sanitize(String number, String countryCode) {
        String digits = number.replaceAll("\\D", "");
        if (number.trim().startsWith("+")) {
            return digits;
        }
        if (digits.startsWith("00")) {
            return digits.substring(2);
        }
        return countryCode.replaceAll("\\D", "") + digits.replaceFirst("^0+", "");
    }
}
