// Stand-in for the bigmeta library: the result of AstUtils.parseSql. Besides what was found, it keeps the original
// text, so that ranges of it can be replaced (replace) and the edited text read back (getReplacedText).
package com.rallavex.bigmeta.parse.build.context;

import com.rallavex.bigmeta.parse.ast.NodePosition;

import java.util.Map;
import java.util.TreeMap;

public class BaseParserContext {

    private final String originalText;
    private final RootScope rootScope;
    private final BaseSchema baseSchema;
    private final ExternalOutput externalOutput;
    /** start char offset → {end char offset (exclusive), replacement}; no two ranges overlap. */
    private final TreeMap<Integer, Object[]> edits = new TreeMap<>();

    public BaseParserContext(String originalText, RootScope rootScope, BaseSchema baseSchema,
                             ExternalOutput externalOutput) {
        this.originalText = originalText;
        this.rootScope = rootScope;
        this.baseSchema = baseSchema;
        this.externalOutput = externalOutput;
    }

    public String getOriginalText() {
        return originalText;
    }

    public RootScope getRootScope() {
        return rootScope;
    }

    public BaseSchema getBaseSchema() {
        return baseSchema;
    }

    public ExternalOutput getExternalOutput() {
        return externalOutput;
    }

    /**
     * Replaces the characters from the position's start token start to its end token stop (inclusive; ANTLR
     * code point indexes into the text given to parseSql) with text. Replacing the same range again overrides the
     * earlier replacement; a range that overlaps another one, or lies outside the text, is ignored.
     *
     * @return whether the replacement was recorded
     */
    public synchronized boolean replace(NodePosition position, String text) {
        if (position == null || position.getStartIndex() < 0 || position.getStopIndex() < position.getStartIndex()) {
            return false;
        }
        int codePoints = originalText.codePointCount(0, originalText.length());
        if (position.getStopIndex() >= codePoints) {
            return false;
        }
        int start = originalText.offsetByCodePoints(0, position.getStartIndex());
        int end = originalText.offsetByCodePoints(start, position.getStopIndex() - position.getStartIndex() + 1);
        Object[] same = edits.get(start);
        if (same != null && (Integer) same[0] == end) {
            same[1] = text == null ? "" : text;
            return true;
        }
        Map.Entry<Integer, Object[]> before = edits.floorEntry(start);
        if (before != null && (Integer) before.getValue()[0] > start) {
            return false;
        }
        Integer after = edits.ceilingKey(start);
        if (after != null && after < end) {
            return false;
        }
        edits.put(start, new Object[] {end, text == null ? "" : text});
        return true;
    }

    /** The original text with every recorded replacement applied; the original text when there is none. */
    public synchronized String getReplacedText() {
        StringBuilder sb = new StringBuilder(originalText.length());
        int at = 0;
        for (Map.Entry<Integer, Object[]> edit : edits.entrySet()) {
            sb.append(originalText, at, edit.getKey()).append((String) edit.getValue()[1]);
            at = (Integer) edit.getValue()[0];
        }
        return sb.append(originalText.substring(at)).toString();
    }
}
