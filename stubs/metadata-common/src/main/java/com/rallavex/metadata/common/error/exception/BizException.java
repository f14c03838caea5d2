// Stand-in for com.rallavex.metadata.common.error.exception.BizException from the metadata platform's library,
// which can't be had here. Only the constructor that AME calls.
package com.rallavex.metadata.common.error.exception;

public class BizException extends RuntimeException {

    public BizException(String code, String message) {
        super("[" + code + "] " + message);
    }
}
