/*
 * Filters on id lower bound, script id, and the root and leaf flags.
 */
package com.rallavex.ame.common.dao.dataobject;

/**
 * 表 dag_script 的查询条件
 */
public class DagScriptDOExample extends AbstractExample<DagScriptDOExample.Criteria> {

    public DagScriptDOExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andIdGreaterThanOrEqualTo(Long value) {
            // Inclusive bound: 50 keeps id 50 and above, and a null bound throws.
            return add("id", ">=", value);
        }

        public Criteria andScriptIdEqualTo(String value) {
            return add("script_id", "=", value);
        }

        public Criteria andIsRootEqualTo(Boolean value) {
            // A null flag becomes "is_root is null", which matches different rows from false.
            return add("is_root", "=", value);
        }

        public Criteria andIsLeafEqualTo(Boolean value) {
            return add("is_leaf", "=", value);
        }
    }
}
