/*
 * Holds a user id and two short codes as strings, with a getter and setter for each. The accessors
 * carry snake_case names while the fields are camelCase, and no setter checks its value.
 */
package com.pritatix.model;

public class QRMetaData {

    private String userId;
    private String qrShortCode;
    private String shareShortCode;

    public String getUser_id() {
        return userId;
    }

    public void setUser_id(String userId) {
        this.userId = userId;
    }

    public String getQr_short_code() {
        return qrShortCode;
    }

    public void setQr_short_code(String qrShortCode) {
        this.qrShortCode = qrShortCode;
    }

    public String getShare_short_code() {
        return shareShortCode;
    }

    public void setShare_short_code(String shareShortCode) {
        this.shareShortCode = shareShortCode;
    }
}
