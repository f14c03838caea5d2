// Stand-in for the bigmeta library's PostgreSQL lexer: a small own grammar, just enough to find literal constants
// (and their exact character ranges) in PostgreSQL/Gauss text. With backslashEscapes set it lexes Hive-style strings.
lexer grammar PostgreSQLLexer;

tokens { UNTERMINATED_DOLLAR_STRING }

@members {
/** When true, '...' and "..." strings take backslash escapes (Hive/Spark); PostgreSQL/Gauss leave it false. */
public boolean backslashEscapes = false;

/** After the opening dollar-quote tag has been matched, consume up to and including the same closing tag. */
private void consumeDollarBody() {
    String tag = getText();
    while (_input.LA(1) != EOF) {
        boolean closes = true;
        for (int i = 0; i < tag.length(); i++) {
            if (_input.LA(i + 1) != tag.charAt(i)) {
                closes = false;
                break;
            }
        }
        if (closes) {
            for (int i = 0; i < tag.length(); i++) {
                getInterpreter().consume(_input);
            }
            return;
        }
        getInterpreter().consume(_input);
    }
    setType(UNTERMINATED_DOLLAR_STRING);
}
}

WHITESPACE      : [ \t\r\n\f]+ -> channel(HIDDEN) ;
LINE_COMMENT    : '--' ~[\r\n]* -> channel(HIDDEN) ;
BLOCK_COMMENT   : '/*' ( BLOCK_COMMENT | . )*? '*/' -> channel(HIDDEN) ;
UNTERMINATED_BLOCK_COMMENT : '/*' ( ~'*' | '*'+ ~[*/] )* '*'* EOF ;

// string constants
STRING           : '\'' ( ~'\'' | '\'\'' )* '\'' {!backslashEscapes}? ;
BACKSLASH_STRING : '\'' ( '\\' . | '\'\'' | ~['\\] )* '\'' {backslashEscapes}? ;
ESCAPE_STRING    : [eE] '\'' ( '\\' . | '\'\'' | ~['\\] )* '\'' ;
BIT_STRING       : [bBxX] '\'' ~'\''* '\'' ;
NATIONAL_STRING  : [nN] '\'' ( ~'\'' | '\'\'' )* '\'' ;
UNICODE_STRING   : [uU] '&' '\'' ( ~'\'' | '\'\'' )* '\'' ;
UNTERMINATED_STRING : [eEbBxXnN]? '\'' ( '\\' . | '\'\'' | ~['\\] )* '\\'? EOF ;

NUMBER : DIGITS ( '.' DIGITS? )? EXPONENT? | '.' DIGITS EXPONENT? ;
fragment DIGITS   : [0-9]+ ;
fragment EXPONENT : [eE] [+-]? DIGITS ;

// identifiers and other words
QUOTED_IDENT   : '"' ( ~'"' | '""' )* '"' {!backslashEscapes}? ;
BACKSLASH_DQ   : '"' ( '\\' . | '""' | ~["\\] )* '"' {backslashEscapes}? ;
BACKTICK_IDENT : '`' ( ~'`' | '``' )* '`' ;
UNTERMINATED_QUOTE : [`"] ( '\\' . | ~[`"\\] )* '\\'? EOF ;
IDENT          : IDENT_START IDENT_PART* ;
fragment IDENT_START : [a-zA-Z_\u0080-\u{10FFFF}] ;
fragment IDENT_PART  : [a-zA-Z_0-9$\u0080-\u{10FFFF}] ;

VARIABLE      : '${' ~[}]* '}' ;
DOLLAR_STRING : '$' DOLLAR_TAG? '$' { consumeDollarBody(); } ;
fragment DOLLAR_TAG : [a-zA-Z_\u0080-\u{10FFFF}] [a-zA-Z_0-9\u0080-\u{10FFFF}]* ;
PARAM         : '$' DIGITS ;

OPEN_PAREN    : '(' ;
CLOSE_PAREN   : ')' ;
OPEN_BRACKET  : '[' ;
CLOSE_BRACKET : ']' ;
OTHER         : . ;
