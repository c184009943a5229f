/*
 * Result of a verification call. It holds a user id, an access token, and flags for an empty
 * profile and for having a group. It also holds the phone number and country code, which are
 * settable after parsing.
 */
package com.pritatix.model.networkResult;

public class VerifyResult extends ApiResult {

    private long id;

    private String accessToken;

    private boolean emptyProfile;

    private boolean hasGroup;

    private String countryCode;

    private String phoneNumber;

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isHasGroup() {
        return hasGroup;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public long getId() {
        return id;
    }

    public boolean isEmptyProfile() {
        return emptyProfile;
    }

    /**
     * Strips every plus sign from the country code and adds one back, so "+1" or "1" with
     * "5550100" both give "+1 5550100". A null countryCode throws NullPointerException.
     */
    public String getPhoneNumberWithCountryCode() {
        return String.format("+%s %s", countryCode.replace("+", ""), phoneNumber);
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
