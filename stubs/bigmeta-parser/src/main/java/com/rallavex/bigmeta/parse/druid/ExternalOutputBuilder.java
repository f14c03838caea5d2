// Stand-in for the bigmeta library: fills ExternalOutput from a Druid statement: per query block its select list,
// WHERE, GROUP BY items, HAVING and ORDER BY, every JOIN ... ON, and the WHERE/ON of UPDATE, DELETE and MERGE.
// Expressions are copied into the stand-in's own nodes, stopping at subqueries (they are blocks of their own).
package com.rallavex.bigmeta.parse.druid;

import com.alibaba.druid.sql.ast.SQLDataType;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLOrderBy;
import com.alibaba.druid.sql.ast.SQLOrderingSpecification;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLLateralViewTableSource;
import com.alibaba.druid.sql.ast.statement.SQLMergeStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.rallavex.bigmeta.parse.ast.NodePosition;
import com.rallavex.bigmeta.parse.ast.expression.CompoundExpression;
import com.rallavex.bigmeta.parse.ast.expression.Expression;
import com.rallavex.bigmeta.parse.ast.expression.LiteralExpression;
import com.rallavex.bigmeta.parse.ast.select.AllColumns;
import com.rallavex.bigmeta.parse.ast.select.Select;
import com.rallavex.bigmeta.parse.ast.select.SingleColumn;
import com.rallavex.bigmeta.parse.ast.select.UdtfColumn;
import com.rallavex.bigmeta.parse.ast.selectClause.GroupBy;
import com.rallavex.bigmeta.parse.ast.selectClause.Having;
import com.rallavex.bigmeta.parse.ast.selectClause.JoinOn;
import com.rallavex.bigmeta.parse.ast.selectClause.OrderBy;
import com.rallavex.bigmeta.parse.ast.selectClause.SortItem;
import com.rallavex.bigmeta.parse.ast.selectClause.Where;
import com.rallavex.bigmeta.parse.build.context.ExternalOutput;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.Token;

public final class ExternalOutputBuilder {

    private static final Set<String> UDTF_NAMES = new HashSet<>(Arrays.asList(
            "explode", "posexplode", "explode_outer", "posexplode_outer", "inline", "inline_outer", "json_tuple",
            "parse_url_tuple", "stack"));

    private final Map<SQLExpr, Token> literalTokens;
    private final ExternalOutput out;
    private final Map<SQLSelectQueryBlock, Select> selects = new IdentityHashMap<>();
    private final Set<SQLOrderBy> orderBys = Collections.newSetFromMap(new IdentityHashMap<>());

    private ExternalOutputBuilder(Map<SQLExpr, Token> literalTokens, ExternalOutput out) {
        this.literalTokens = literalTokens;
        this.out = out;
    }

    public static void fill(SQLStatement statement, Map<SQLExpr, Token> literalTokens, ExternalOutput out) {
        new ExternalOutputBuilder(literalTokens, out).walk(statement);
    }

    private void walk(SQLStatement statement) {
        if (statement instanceof SQLUpdateStatement && ((SQLUpdateStatement) statement).getWhere() != null) {
            out.getAllWhereList().add(new Where(convert(((SQLUpdateStatement) statement).getWhere())));
        } else if (statement instanceof SQLDeleteStatement && ((SQLDeleteStatement) statement).getWhere() != null) {
            out.getAllWhereList().add(new Where(convert(((SQLDeleteStatement) statement).getWhere())));
        } else if (statement instanceof SQLMergeStatement && ((SQLMergeStatement) statement).getOn() != null) {
            out.getJoinOnList().add(new JoinOn(convert(((SQLMergeStatement) statement).getOn())));
        }
        statement.accept(new DialectVisitor() {
            @Override
            public void preVisit(SQLObject x) {
                if (x instanceof SQLSelectQueryBlock) {
                    block((SQLSelectQueryBlock) x);
                } else if (x instanceof SQLJoinTableSource && ((SQLJoinTableSource) x).getCondition() != null) {
                    out.getJoinOnList().add(new JoinOn(convert(((SQLJoinTableSource) x).getCondition())));
                } else if (x instanceof SQLLateralViewTableSource) {
                    lateralView((SQLLateralViewTableSource) x);
                } else if (x instanceof SQLUnionQuery) {
                    orderBy(((SQLUnionQuery) x).getOrderBy());
                } else if (x instanceof SQLSelect) {
                    orderBy(((SQLSelect) x).getOrderBy());
                }
            }
        });
    }

    private void block(SQLSelectQueryBlock block) {
        Select select = new Select();
        selects.put(block, select);
        out.getAllSelectList().add(select);
        for (SQLSelectItem item : block.getSelectList()) {
            SQLExpr expr = item.getExpr();
            if (isAllColumns(expr)) {
                select.getSelectItems().add(new AllColumns(
                        expr instanceof SQLPropertyExpr ? String.valueOf(((SQLPropertyExpr) expr).getOwner()) : null));
            } else if ((item.getAliasList() != null && !item.getAliasList().isEmpty()) || isUdtf(expr)) {
                List<String> aliases = item.getAliasList() != null && !item.getAliasList().isEmpty()
                        ? item.getAliasList()
                        : item.getAlias() == null ? Collections.emptyList() : Collections.singletonList(item.getAlias());
                select.getSelectItems().add(new UdtfColumn(convert(expr), aliases));
            } else {
                select.getSelectItems().add(new SingleColumn(convert(expr), item.getAlias()));
            }
        }
        if (block.getWhere() != null) {
            out.getAllWhereList().add(new Where(convert(block.getWhere())));
        }
        SQLSelectGroupByClause groupBy = block.getGroupBy();
        if (groupBy != null) {
            for (SQLExpr item : groupBy.getItems()) {
                out.getAllGroupByList().add(new GroupBy(convert(item)));
            }
            if (groupBy.getHaving() != null) {
                out.getAllHavingList().add(new Having(convert(groupBy.getHaving())));
            }
        }
        orderBy(block.getOrderBy());
    }

    private void orderBy(SQLOrderBy orderBy) {
        if (orderBy == null || !orderBys.add(orderBy)) {
            return;
        }
        OrderBy result = new OrderBy();
        for (SQLSelectOrderByItem item : orderBy.getItems()) {
            result.getSortItems().add(new SortItem(convert(item.getExpr()),
                    item.getType() == SQLOrderingSpecification.DESC));
        }
        out.getAllOrderByList().add(result);
    }

    private void lateralView(SQLLateralViewTableSource view) {
        if (view.getMethod() == null) {
            return;
        }
        SQLObject parent = view.getParent();
        while (parent != null && !(parent instanceof SQLSelectQueryBlock)) {
            parent = parent.getParent();
        }
        Select select = parent == null ? null : selects.get(parent);
        if (select == null) {
            select = new Select();
            out.getAllSelectList().add(select);
        }
        select.getSelectItems().add(new UdtfColumn(convert(view.getMethod()),
                view.getAlias() == null ? Collections.emptyList() : Collections.singletonList(view.getAlias())));
    }

    private static boolean isAllColumns(SQLExpr expr) {
        return expr instanceof SQLAllColumnExpr
                || (expr instanceof SQLPropertyExpr && "*".equals(((SQLPropertyExpr) expr).getName()))
                || (expr instanceof SQLIdentifierExpr && "*".equals(((SQLIdentifierExpr) expr).getName()));
    }

    private static boolean isUdtf(SQLExpr expr) {
        return expr instanceof SQLMethodInvokeExpr && ((SQLMethodInvokeExpr) expr).getMethodName() != null
                && UDTF_NAMES.contains(((SQLMethodInvokeExpr) expr).getMethodName().toLowerCase(Locale.ROOT));
    }

    /** Copies a Druid expression into the stand-in's nodes, without entering subqueries. */
    private Expression convert(SQLExpr root) {
        if (root == null) {
            return null;
        }
        Deque<Expression> stack = new ArrayDeque<>();
        Expression[] result = new Expression[1];
        root.accept(new DialectVisitor() {
            /** Depth inside subqueries and data types (their numbers are no values), which are skipped. */
            private int inSubquery;

            @Override
            public boolean visit(SQLSelect x) {
                return false;
            }

            @Override
            public void preVisit(SQLObject x) {
                if (x instanceof SQLSelect || x instanceof SQLDataType) {
                    inSubquery++;
                    return;
                }
                if (inSubquery > 0 || !(x instanceof SQLExpr)) {
                    return;
                }
                Token token = literalTokens.get(x);
                Expression node = token != null
                        ? new LiteralExpression(token.getText(),
                                NodePosition.builder().startToken(token).endToken(token).build())
                        : new CompoundExpression(x.getClass().getSimpleName());
                Expression parent = stack.peek();
                if (parent instanceof CompoundExpression) {
                    ((CompoundExpression) parent).addChild(node);
                } else if (parent == null && result[0] == null) {
                    result[0] = node;
                }
                stack.push(node);
            }

            @Override
            public void postVisit(SQLObject x) {
                if (x instanceof SQLSelect || x instanceof SQLDataType) {
                    inSubquery--;
                    return;
                }
                if (inSubquery > 0 || !(x instanceof SQLExpr)) {
                    return;
                }
                stack.poll();
            }
        });
        return result[0];
    }
}
