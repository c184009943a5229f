/*
 * Base shape for API replies, with a success flag, a message, and a message code read from the
 * msg_code JSON key. The success field is protected, so subclasses can set it directly. The
 * three-argument constructor sets all fields at once.
 */
package com.pritatix.model.networkResult;

import com.google.gson.annotations.SerializedName;

public class ApiResult {
    protected boolean success;
    private String message;
    @SerializedName("msg_code")
    private String messageCode;

    public ApiResult() {
    }

    public ApiResult(boolean success, String message, String messageCode) {
        this.success = success;
        this.message = message;
        this.messageCode = messageCode;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessageCode() {
        return messageCode;
    }
}
