/*
 * Builds an int user id by negating the absolute hash of the email, or of the phone number when
 * the email is null.
 */
package com.pritatix.utils;

public class UserUtils {

    public static int genId(String email, String phoneNo) {
        int userId;
        if (email != null) {
            // The id is zero or negative; a hash of Integer.MIN_VALUE stays MIN_VALUE.
            userId = -Math.abs(email.hashCode());
        } else {
            userId = -Math.abs(phoneNo.hashCode());
        }
        return userId;
    }

    public static int genIdFromPhoneNumber(String phoneNumber) {
        return genId(null, phoneNumber);
    }

}
