/*
 * Immutable holder for one code string, set in the constructor and read back through getCode.
 */
package com.pritatix.event;

/**
 * 验证码事件
 */
public class ConfirmationCodeReceivedEvent {

    private final String code;  /// 验证码

    public ConfirmationCodeReceivedEvent(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
