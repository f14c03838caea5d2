// Stand-in for the bigmeta library: where a node sits in the parsed text, from its first to its last token. Token
// indexes are ANTLR CharStream indexes (code points), first and last character inclusive.
package com.rallavex.bigmeta.parse.ast;

import org.antlr.v4.runtime.Token;

public class NodePosition {

    private final Token startToken;
    private final Token endToken;
    private final String text;

    private NodePosition(Token startToken, Token endToken, String text) {
        this.startToken = startToken;
        this.endToken = endToken;
        this.text = text;
    }

    public static NodePositionBuilder builder() {
        return new NodePositionBuilder();
    }

    public Token getStartToken() {
        return startToken;
    }

    public Token getEndToken() {
        return endToken;
    }

    public String getText() {
        return text;
    }

    /** Code point index of the first character, or -1 when unknown. */
    public int getStartIndex() {
        return startToken == null ? -1 : startToken.getStartIndex();
    }

    /** Code point index of the last character (inclusive), or -1 when unknown. */
    public int getStopIndex() {
        Token end = endToken == null ? startToken : endToken;
        return end == null ? -1 : end.getStopIndex();
    }

    @Override
    public String toString() {
        return "NodePosition[" + getStartIndex() + ".." + getStopIndex() + (text == null ? "" : ", " + text) + "]";
    }

    public static class NodePositionBuilder {
        private Token startToken;
        private Token endToken;
        private String text;

        public NodePositionBuilder startToken(Token startToken) {
            this.startToken = startToken;
            return this;
        }

        public NodePositionBuilder endToken(Token endToken) {
            this.endToken = endToken;
            return this;
        }

        public NodePositionBuilder text(String text) {
            this.text = text;
            return this;
        }

        public NodePosition build() {
            return new NodePosition(startToken, endToken, text);
        }
    }
}
