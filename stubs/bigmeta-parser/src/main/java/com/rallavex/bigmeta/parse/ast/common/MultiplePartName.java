// Stand-in for the bigmeta library: a dotted name (table, schema.table, db.schema.table, an alias), each part spelled
// as written in the SQL, quotes included.
package com.rallavex.bigmeta.parse.ast.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiplePartName {

    private final List<String> parts;

    public MultiplePartName(List<String> parts) {
        this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
    }

    public static MultiplePartName of(String... parts) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, parts);
        return new MultiplePartName(list);
    }

    public List<String> getParts() {
        return parts;
    }

    public int size() {
        return parts.size();
    }

    public String getFirstPart() {
        return parts.isEmpty() ? null : parts.get(0);
    }

    public String getLastPart() {
        return parts.isEmpty() ? null : parts.get(parts.size() - 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MultiplePartName && parts.equals(((MultiplePartName) o).parts);
    }

    @Override
    public int hashCode() {
        return parts.hashCode();
    }

    @Override
    public String toString() {
        return String.join(".", parts);
    }
}
