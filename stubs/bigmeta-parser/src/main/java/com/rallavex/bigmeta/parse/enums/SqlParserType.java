// Stand-in for the bigmeta library: the parser kind asked for in ParserOptions (the stand-in always uses Druid).
package com.rallavex.bigmeta.parse.enums;

public enum SqlParserType {
    ANTLR
}
