// Stand-in for the bigmeta library: the ORDER BY clause of a query.
package com.rallavex.bigmeta.parse.ast.selectClause;

import java.util.ArrayList;
import java.util.List;

public class OrderBy {

    private final List<SortItem> sortItems = new ArrayList<>();

    public List<SortItem> getSortItems() {
        return sortItems;
    }
}
