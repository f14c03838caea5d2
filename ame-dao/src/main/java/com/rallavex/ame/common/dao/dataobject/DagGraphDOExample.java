/*
 * Filters edges by source or target guid. Use one filter to walk forward or backward, or both to
 * find one edge.
 */
package com.rallavex.ame.common.dao.dataobject;

/**
 * 表 dag_graph 的查询条件
 */
public class DagGraphDOExample extends AbstractExample<DagGraphDOExample.Criteria> {

    public DagGraphDOExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andSrcGuidEqualTo(String value) {
            return add("src_guid", "=", value);
        }

        public Criteria andDstGuidEqualTo(String value) {
            // Null becomes "dst_guid is null" rather than an error.
            return add("dst_guid", "=", value);
        }
    }
}
