// Stand-in for the bigmeta library: the (unchecked) syntax error of snoopSqls, parseSql and the ANTLR grammar.
package com.rallavex.bigmeta.parse.exception;

public class ParseException extends RuntimeException {

    public ParseException(String message) {
        super(message);
    }

    public ParseException(Throwable cause, String message) {
        super(message, cause);
    }
}
