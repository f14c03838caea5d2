/*
 * Filters edges by source, by target, or by batch number not equal to a value.
 */
package com.rallavex.ame.common.dao.dataobject;

/**
 * 表 dag_script_graph 的查询条件
 */
public class DagScriptGraphDOExample extends AbstractExample<DagScriptGraphDOExample.Criteria> {

    public DagScriptGraphDOExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andSrcIdEqualTo(String value) {
            return add("src_id", "=", value);
        }

        public Criteria andDstIdEqualTo(String value) {
            return add("dst_id", "=", value);
        }

        public Criteria andProcessBatchNoNotEqualTo(Integer value) {
            // A null value throws instead of becoming "is not null". Under SQL, "<>" also drops
            // rows whose process_batch_no is null.
            return add("process_batch_no", "<>", value);
        }
    }
}
