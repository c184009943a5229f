/*
 * Adds to ApiResult the account id, access token, e-mail, password and country code, plus the
 * unverifiedSms and emptyProfile flags. No setter or constructor assigns any field, so each keeps
 * its default of 0, null or false unless something outside this class fills it.
 */
package com.pritatix.model.networkResult;

/**
 * Result of signing in, with the access token and the account flags.
 */
public class LoginResult extends ApiResult {

    private long id;
    private String accessToken;
    private String email;
    private String password;
    private String countryCode;
    private boolean unverifiedSms;
    private boolean emptyProfile;

    public long getId() {
        return id;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public boolean isUnverifiedSms() {
        return unverifiedSms;
    }

    public boolean isEmptyProfile() {
        return emptyProfile;
    }
}
