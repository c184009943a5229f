/*
 * API result holding the comment id as an arbitrary-size BigInteger.
 */
package com.pritatix.model.networkResult;

import java.math.BigInteger;

public class AddCommentResult extends ApiResult {

    private BigInteger commentId;

    public BigInteger getCommentId() {
        return commentId;
    }
}
