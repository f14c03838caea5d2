// Stand-in for the bigmeta library: thrown by AstUtils.parseSql for a DDL statement that is not modelled.
package com.rallavex.bigmeta.parse.exception;

public class UnSupportSchemaException extends RuntimeException {

    public UnSupportSchemaException(String message) {
        super(message);
    }
}
