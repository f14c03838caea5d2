// Stand-in for the bigmeta library: what MessageParser.snoopSqls found in one statement.
package com.rallavex.bigmeta.parse.build.context;

import com.rallavex.bigmeta.parse.ast.common.MultiplePartName;
import com.rallavex.bigmeta.parse.enums.SqlType;

import java.util.List;
import java.util.Map;

public class SnoopContext {

    private final String sql;
    private final SqlType sqlType;
    private final List<MultiplePartName> inputNames;
    private final List<MultiplePartName> outputNames;
    private final Map<String, String> setVariables;
    private final Map<MultiplePartName, String> selectAs;

    public SnoopContext(String sql, SqlType sqlType, List<MultiplePartName> inputNames,
                        List<MultiplePartName> outputNames, Map<String, String> setVariables,
                        Map<MultiplePartName, String> selectAs) {
        this.sql = sql;
        this.sqlType = sqlType;
        this.inputNames = inputNames;
        this.outputNames = outputNames;
        this.setVariables = setVariables;
        this.selectAs = selectAs;
    }

    /** The statement this context is about. */
    public String getSql() {
        return sql;
    }

    /** Never null. */
    public SqlType getSqlType() {
        return sqlType;
    }

    /** Source tables as written, without CTE names; never null. */
    public List<MultiplePartName> getInputNames() {
        return inputNames;
    }

    /** Target tables as written; never null. */
    public List<MultiplePartName> getOutputNames() {
        return outputNames;
    }

    /** For SET: name → value (one layer of quotes taken off); null for other statements or a SET without a value. */
    public Map<String, String> getSetVariables() {
        return setVariables;
    }

    /** For SELECT: alias → the item's expression text (literals exactly as written); null for other statements. */
    public Map<MultiplePartName, String> getSelectAs() {
        return selectAs;
    }

    @Override
    public String toString() {
        return "SnoopContext{sqlType=" + sqlType + ", inputNames=" + inputNames + ", outputNames=" + outputNames
                + ", setVariables=" + setVariables + ", selectAs=" + selectAs + "}";
    }
}
