// Stand-in for the bigmeta library: the select item * or t.*.
package com.rallavex.bigmeta.parse.ast.select;

public class AllColumns extends BaseSelectItem {

    private final String prefix;

    public AllColumns(String prefix) {
        this.prefix = prefix;
    }

    /** The qualifier before .*, or null for a bare *. */
    public String getPrefix() {
        return prefix;
    }
}
