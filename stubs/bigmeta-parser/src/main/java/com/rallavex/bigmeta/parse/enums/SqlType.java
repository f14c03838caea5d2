// Stand-in for the bigmeta library: the statement kinds it reports. The names are persisted by the program.
package com.rallavex.bigmeta.parse.enums;

public enum SqlType {
    SET,
    SELECT,
    INSERT,
    UPDATE,
    DELETE,
    MERGE,
    CREATE_TABLE,
    CREATE_TABLE_AS_SELECT,
    CREATE_VIEW_AS_SELECT,
    ANALYZE,
    UN_SUPPORTED_TYPE
}
