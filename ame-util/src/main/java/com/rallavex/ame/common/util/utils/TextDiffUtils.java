/*
 * Computes a line diff between two lists of strings with java-diff-utils and rewrites each changed
 * line as a deletion plus an insertion. Null inputs count as empty lists. In a run of consecutive
 * CHANGE rows, all the deletions are emitted first, and the buffered insertions follow when the
 * tag changes or the input ends.
 */
package com.rallavex.ame.common.util.utils;

import com.github.difflib.text.DiffRow;
import com.github.difflib.text.DiffRow.Tag;
import com.github.difflib.text.DiffRowGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TextDiffUtils {

    public static List<DiffRow> diff(List<String> original, List<String> revised) {
        if (Objects.isNull(original)) {
            original = new ArrayList<>();
        }
        if (Objects.isNull(revised)) {
            revised = new ArrayList<>();
        }

        // Word-level inline diffing with empty old and new tags, so the rows carry no inline
        // markup.
        DiffRowGenerator generator = DiffRowGenerator.create().showInlineDiffs(true).inlineDiffByWord(true)
            .oldTag(f -> "")
            .newTag(f -> "").build();
        //compute the differences for the two texts.
        List<DiffRow> rows = generator.generateDiffRows(original, revised);
        //把修改看作 先删除 后新增
        List<DiffRow> resultDiff = new ArrayList<>();
        // Holds the INSERT halves of the current run of CHANGE rows until the run ends.
        List<DiffRow> preRow = new ArrayList<>();
        Tag preTag = null;
        for (DiffRow row : rows) {
            Tag tag = row.getTag();
            // Flushes the buffer when the tag changes: CHANGE(a→A), CHANGE(b→B), EQUAL(c) gives
            // DELETE a, DELETE b, INSERT A, INSERT B, EQUAL c.
            if (preTag != null && preTag != tag) {
                resultDiff.addAll(preRow);
                preRow = new ArrayList<>();
            }
            switch (tag) {
            case EQUAL:
            case DELETE:
            case INSERT:
                resultDiff.add(row);
                break;
            case CHANGE:
                resultDiff.add(new DiffRow(Tag.DELETE, row.getOldLine(), null));
                preRow.add(new DiffRow(Tag.INSERT, null, row.getNewLine()));
                break;
            default:
                break;
            }
            preTag = tag;
        }
        // Flushes insertions from a CHANGE run that ends the input.
        resultDiff.addAll(preRow);
        return resultDiff;
    }

}
