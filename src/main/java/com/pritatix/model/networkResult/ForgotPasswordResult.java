/*
 * API result holding an email, a country code and a phone number beside the base status fields.
 * Each of the three has a setter as well as a getter, so it can be changed after the object is
 * built.
 */
package com.pritatix.model.networkResult;

public class ForgotPasswordResult extends ApiResult {

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCountryCode(String country_code) {
        this.countryCode = country_code;
    }

    public void setPhoneNo(String phone_no) {
        this.phoneNo = phone_no;
    }

    private String email;
    private String countryCode;
    private String phoneNo;

    public String getEmail() {
        return email;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPhoneNo() {
        return phoneNo;
    }
}
