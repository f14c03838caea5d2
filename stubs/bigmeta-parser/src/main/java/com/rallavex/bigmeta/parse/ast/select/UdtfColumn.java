// Stand-in for the bigmeta library: a table-generating function item (Hive explode(..) AS (a, b), json_tuple, stack,
// or the function of a LATERAL VIEW).
package com.rallavex.bigmeta.parse.ast.select;

import com.rallavex.bigmeta.parse.ast.expression.Expression;

import java.util.List;

public class UdtfColumn extends BaseSelectItem {

    private final Expression functionExpression;
    private final List<String> aliases;

    public UdtfColumn(Expression functionExpression, List<String> aliases) {
        this.functionExpression = functionExpression;
        this.aliases = aliases;
    }

    public Expression getFunctionExpression() {
        return functionExpression;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
