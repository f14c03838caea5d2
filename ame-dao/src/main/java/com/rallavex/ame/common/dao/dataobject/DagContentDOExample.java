/*
 * Filters on the processed flag and on the output view name.
 */
package com.rallavex.ame.common.dao.dataobject;

/**
 * 表 ame_dag_content 的查询条件
 */
public class DagContentDOExample extends AbstractExample<DagContentDOExample.Criteria> {

    public DagContentDOExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andIsProcessedEqualTo(Boolean value) {
            // A null flag becomes "is_processed is null", which matches different rows from false.
            return add("is_processed", "=", value);
        }

        public Criteria andOutputViewEqualTo(String value) {
            // The output view is one column per row, so this finds that view's node rows.
            return add("output_view", "=", value);
        }
    }
}
