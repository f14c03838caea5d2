// Stand-in for the bigmeta library: the parts of a parsed statement handed out to callers: the clauses of every
// query block (their expressions do not reach into subqueries, which have entries of their own) and table GUIDs.
package com.rallavex.bigmeta.parse.build.context;

import com.rallavex.bigmeta.parse.ast.select.Select;
import com.rallavex.bigmeta.parse.ast.selectClause.GroupBy;
import com.rallavex.bigmeta.parse.ast.selectClause.Having;
import com.rallavex.bigmeta.parse.ast.selectClause.JoinOn;
import com.rallavex.bigmeta.parse.ast.selectClause.OrderBy;
import com.rallavex.bigmeta.parse.ast.selectClause.Where;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ExternalOutput {

    private final List<Select> allSelectList = new ArrayList<>();
    private final List<Where> allWhereList = new ArrayList<>();
    private final List<GroupBy> allGroupByList = new ArrayList<>();
    private final List<OrderBy> allOrderByList = new ArrayList<>();
    private final List<Having> allHavingList = new ArrayList<>();
    private final List<JoinOn> joinOnList = new ArrayList<>();
    private final Set<String> inputTableGuidSet = new LinkedHashSet<>();
    private String outputTableGuidSet;

    public List<Select> getAllSelectList() {
        return allSelectList;
    }

    public List<Where> getAllWhereList() {
        return allWhereList;
    }

    public List<GroupBy> getAllGroupByList() {
        return allGroupByList;
    }

    public List<OrderBy> getAllOrderByList() {
        return allOrderByList;
    }

    public List<Having> getAllHavingList() {
        return allHavingList;
    }

    public List<JoinOn> getJoinOnList() {
        return joinOnList;
    }

    /** GUIDs of the source tables. */
    public Set<String> getInputTableGuidSet() {
        return inputTableGuidSet;
    }

    /** GUID of the target table (the last one when there are several), or null. */
    public String getOutputTableGuidSet() {
        return outputTableGuidSet;
    }

    public void setOutputTableGuidSet(String outputTableGuidSet) {
        this.outputTableGuidSet = outputTableGuidSet;
    }
}
