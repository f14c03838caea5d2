// Stand-in for the bigmeta library: works out a parsed statement's kind and its source and target tables, names
// spelled as written, CTE names and table functions left out.
package com.rallavex.bigmeta.parse.druid;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLCreateMaterializedViewStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateViewStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertInto;
import com.alibaba.druid.sql.ast.statement.SQLMergeStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLTableLike;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.ast.statement.SQLWithSubqueryClause;
import com.alibaba.druid.sql.dialect.hive.ast.HiveInsert;
import com.alibaba.druid.sql.dialect.hive.ast.HiveMultiInsertStatement;
import com.rallavex.bigmeta.parse.ast.common.MultiplePartName;
import com.rallavex.bigmeta.parse.enums.SqlType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class TableCollector {

    /** A statement's kind (null when it is not one that is reported) and its tables. */
    public static final class Tables {
        public final SqlType sqlType;
        public final List<MultiplePartName> inputs;
        public final List<MultiplePartName> outputs;

        Tables(SqlType sqlType, List<MultiplePartName> inputs, List<MultiplePartName> outputs) {
            this.sqlType = sqlType;
            this.inputs = inputs;
            this.outputs = outputs;
        }
    }

    private TableCollector() {
    }

    public static Tables collect(SQLStatement statement, boolean caseSensitive) {
        List<SQLExprTableSource> targets = new ArrayList<>();
        Set<SQLExprTableSource> notSources = Collections.newSetFromMap(new IdentityHashMap<>());
        SqlType type = null;
        if (statement instanceof HiveMultiInsertStatement) {
            type = SqlType.INSERT;
            for (HiveInsert insert : ((HiveMultiInsertStatement) statement).getItems()) {
                addIfNotNull(targets, insert.getTableSource());
            }
        } else if (statement instanceof SQLInsertInto) {
            type = SqlType.INSERT;
            addIfNotNull(targets, ((SQLInsertInto) statement).getTableSource());
        } else if (statement instanceof SQLCreateTableStatement) {
            SQLCreateTableStatement create = (SQLCreateTableStatement) statement;
            type = create.getSelect() != null ? SqlType.CREATE_TABLE_AS_SELECT : SqlType.CREATE_TABLE;
            addIfNotNull(targets, create.getTableSource());
            if (create.getLike() != null) {
                notSources.add(create.getLike());
            }
        } else if (statement instanceof SQLCreateViewStatement) {
            type = SqlType.CREATE_VIEW_AS_SELECT;
            addIfNotNull(targets, ((SQLCreateViewStatement) statement).getTableSource());
        } else if (statement instanceof SQLCreateMaterializedViewStatement) {
            type = SqlType.CREATE_VIEW_AS_SELECT;
            SQLCreateMaterializedViewStatement view = (SQLCreateMaterializedViewStatement) statement;
            if (view.getName() != null) {
                targets.add(new SQLExprTableSource(view.getName()));
            }
        } else if (statement instanceof SQLUpdateStatement) {
            type = SqlType.UPDATE;
            addTableSource(targets, ((SQLUpdateStatement) statement).getTableSource());
        } else if (statement instanceof SQLDeleteStatement) {
            type = SqlType.DELETE;
            addTableSource(targets, ((SQLDeleteStatement) statement).getTableSource());
        } else if (statement instanceof SQLMergeStatement) {
            type = SqlType.MERGE;
            addTableSource(targets, ((SQLMergeStatement) statement).getInto());
        } else if (statement instanceof SQLSelectStatement) {
            type = SqlType.SELECT;
            SQLSelectQueryBlock first = ((SQLSelectStatement) statement).getSelect() == null ? null
                    : ((SQLSelectStatement) statement).getSelect().getFirstQueryBlock();
            if (first != null && first.getInto() != null) {
                // SELECT ... INTO new_table
                type = SqlType.CREATE_TABLE_AS_SELECT;
                addTableSource(targets, first.getInto());
            }
        }
        if (type == null) {
            return new Tables(null, new ArrayList<>(), new ArrayList<>());
        }
        notSources.addAll(targets);

        Set<String> cteNames = new HashSet<>();
        List<SQLExprTableSource> sources = new ArrayList<>();
        statement.accept(new DialectVisitor() {
            @Override
            public void preVisit(SQLObject x) {
                if (x instanceof SQLWithSubqueryClause.Entry) {
                    String alias = ((SQLWithSubqueryClause.Entry) x).getAlias();
                    if (alias != null) {
                        cteNames.add(normalize(alias));
                    }
                } else if (x instanceof SQLExprTableSource) {
                    SQLExprTableSource source = (SQLExprTableSource) x;
                    if (!notSources.contains(source) && !(source.getParent() instanceof SQLTableLike)) {
                        sources.add(source);
                    }
                }
            }
        });

        List<MultiplePartName> inputs = new ArrayList<>();
        Map<String, MultiplePartName> seen = new LinkedHashMap<>();
        for (SQLExprTableSource source : sources) {
            MultiplePartName name = nameOf(source.getExpr());
            if (name == null || (name.size() == 1 && cteNames.contains(normalize(name.getFirstPart())))) {
                continue;
            }
            if (seen.putIfAbsent(key(name, caseSensitive), name) == null) {
                inputs.add(name);
            }
        }
        List<MultiplePartName> outputs = new ArrayList<>();
        Set<String> seenOut = new HashSet<>();
        for (SQLExprTableSource target : targets) {
            MultiplePartName name = nameOf(target.getExpr());
            if (name != null && seenOut.add(key(name, caseSensitive))) {
                outputs.add(name);
            }
        }
        return new Tables(type, inputs, outputs);
    }

    /** The dotted name of a table expression, parts as written; null for anything that is not a name. */
    public static MultiplePartName nameOf(SQLExpr expr) {
        List<String> parts = new ArrayList<>();
        return addParts(expr, parts) ? new MultiplePartName(parts) : null;
    }

    private static boolean addParts(SQLExpr expr, List<String> parts) {
        if (expr instanceof SQLIdentifierExpr) {
            parts.add(((SQLIdentifierExpr) expr).getName());
            return true;
        }
        if (expr instanceof SQLVariantRefExpr) {
            parts.add(((SQLVariantRefExpr) expr).getName());
            return true;
        }
        if (expr instanceof SQLPropertyExpr) {
            SQLPropertyExpr property = (SQLPropertyExpr) expr;
            if (property.getOwner() != null && !addParts(property.getOwner(), parts)) {
                return false;
            }
            parts.add(property.getName());
            return true;
        }
        return false;
    }

    private static void addIfNotNull(List<SQLExprTableSource> targets, SQLExprTableSource source) {
        if (source != null) {
            targets.add(source);
        }
    }

    private static void addTableSource(List<SQLExprTableSource> targets, SQLTableSource source) {
        if (source instanceof SQLExprTableSource) {
            targets.add((SQLExprTableSource) source);
        }
    }

    private static String key(MultiplePartName name, boolean caseSensitive) {
        return caseSensitive ? name.toString() : name.toString().toLowerCase(Locale.ROOT);
    }

    private static String normalize(String identifier) {
        String s = identifier;
        if (s.length() >= 2 && (s.startsWith("\"") || s.startsWith("`")) && s.endsWith(s.substring(0, 1))) {
            s = s.substring(1, s.length() - 1);
        }
        return s.toLowerCase(Locale.ROOT);
    }
}
