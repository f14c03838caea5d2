// Stand-in for the bigmeta library's PostgreSQL parser: a small own grammar. It checks that the text lexes and that
// brackets balance, and marks each constant (string or number literal) as an aexprconst node.
parser grammar PostgreSQLParser;

options { tokenVocab = PostgreSQLLexer; }

root : item* EOF ;

item
    : aexprconst
    | OPEN_PAREN item* CLOSE_PAREN
    | OPEN_BRACKET item* CLOSE_BRACKET
    | word
    ;

aexprconst
    : STRING
    | BACKSLASH_STRING
    | ESCAPE_STRING
    | BIT_STRING
    | NATIONAL_STRING
    | UNICODE_STRING
    | NUMBER
    ;

word
    : IDENT
    | QUOTED_IDENT
    | BACKSLASH_DQ
    | BACKTICK_IDENT
    | VARIABLE
    | DOLLAR_STRING
    | PARAM
    | OTHER
    ;
