// Stand-in for the bigmeta library: thrown by AstUtils.parseSql for a statement or query construct that is not modelled.
package com.rallavex.bigmeta.parse.exception;

public class UnSupportScopeException extends RuntimeException {

    public UnSupportScopeException(String message) {
        super(message);
    }
}
