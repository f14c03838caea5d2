/*
 * Offers one filter, on sql_id.
 */
package com.rallavex.ame.common.dao.dataobject;

/**
 * 表 dag_sql 的查询条件
 */
public class DagSqlDOExample extends AbstractExample<DagSqlDOExample.Criteria> {

    public DagSqlDOExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andSqlIdEqualTo(String value) {
            // Null becomes "sql_id is null".
            return add("sql_id", "=", value);
        }
    }
}
