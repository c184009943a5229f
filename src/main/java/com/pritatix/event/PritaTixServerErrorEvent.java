/*
 * Immutable holder for one error message string, assigned once in the constructor and returned
 * unchanged by getErrorMessage; a null message stays null.
 */
package com.pritatix.event;

/**
 * 服务器错误事件
 *
 */
public class PritaTixServerErrorEvent {

    private final String errorMessage;  ///错误信息

    public PritaTixServerErrorEvent(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
