// Stand-in for the bigmeta library: the select list of one query block.
package com.rallavex.bigmeta.parse.ast.select;

import java.util.ArrayList;
import java.util.List;

public class Select {

    private final List<BaseSelectItem> selectItems = new ArrayList<>();

    public List<BaseSelectItem> getSelectItems() {
        return selectItems;
    }
}
