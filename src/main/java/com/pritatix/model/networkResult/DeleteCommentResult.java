/*
 * API result whose comment id is a String, unlike AddCommentResult's BigInteger.
 */
package com.pritatix.model.networkResult;

public class DeleteCommentResult extends ApiResult {

    private String commentId;

    public String getCommentId() {
        return commentId;
    }
}
