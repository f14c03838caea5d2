// Stand-in for the bigmeta library: where a node sits in the parsed text, from its first to its last token. Token
// indexes are ANTLR CharStream indexes (code points), first and last character inclusive.
package com.rallavex.bigmeta.parse.ast;

import lombok.Builder;
import lombok.Getter;

import org.antlr.v4.runtime.Token;

@Getter
@Builder
public class NodePosition {

    private final Token startToken;
    private final Token endToken;
    private final String text;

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
}
