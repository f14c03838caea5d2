// Stand-in for the bigmeta library: an ANTLR error strategy that neither prints nor repairs. A syntax error is
// recorded as the exception of the failing rule's context and of every context above it up to the root, so that
// whoever visits the root can tell that the text did not parse.
package com.rallavex.bigmeta.parse.exception;

import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Token;

public class AntlrErrorStrategy extends DefaultErrorStrategy {

    /**
     * Unlike DefaultErrorStrategy, this notifies no error listener, so nothing reaches ANTLR's
     * console listener; the error is kept only in the contexts.
     */
    @Override
    public void reportError(Parser recognizer, RecognitionException e) {
        if (inErrorRecoveryMode(recognizer)) {
            return;
        }
        beginErrorCondition(recognizer);
        RecognitionException error = e.getMessage() != null ? e
                : new SyntaxError(recognizer, e.getOffendingToken() != null ? e.getOffendingToken()
                        : recognizer.getCurrentToken());
        for (ParserRuleContext ctx = recognizer.getContext(); ctx != null; ctx = ctx.getParent()) {
            if (ctx.exception == null || ctx.exception.getMessage() == null) {
                ctx.exception = error;
            }
        }
    }

    /** No single-token repair: a token that does not fit fails the rule it is in. */
    @Override
    public Token recoverInline(Parser recognizer) throws RecognitionException {
        throw new SyntaxError(recognizer, recognizer.getCurrentToken());
    }

    /** No silent deletion of unexpected tokens in loops: the rule after the loop then fails on them. */
    @Override
    public void sync(Parser recognizer) {
    }

    /** A recognition error that says where it is. */
    static class SyntaxError extends RecognitionException {
        SyntaxError(Parser recognizer, Token token) {
            super(describe(token), recognizer, recognizer.getInputStream(), recognizer.getContext());
            setOffendingToken(token);
        }

        private static String describe(Token token) {
            if (token == null) {
                return "syntax error";
            }
            String text = token.getType() == Token.EOF ? "end of input" : "'" + token.getText() + "'";
            return "syntax error at line " + token.getLine() + ":" + token.getCharPositionInLine() + " near " + text;
        }
    }
}
