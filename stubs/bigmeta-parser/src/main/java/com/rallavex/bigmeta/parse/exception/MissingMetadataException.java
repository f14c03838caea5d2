// Stand-in for the bigmeta library: thrown by AstUtils.parseSql for a table's metadata that a statement needs is missing.
package com.rallavex.bigmeta.parse.exception;

public class MissingMetadataException extends RuntimeException {

    public MissingMetadataException(String message) {
        super(message);
    }
}
