/*
 * Filters on task type and process status, usually chained into one and-group.
 */
package com.rallavex.ame.common.dao.dataobject;

/**
 * 表 data_prepare_task 的查询条件
 */
public class DataPrepareTaskDOExample extends AbstractExample<DataPrepareTaskDOExample.Criteria> {

    public DataPrepareTaskDOExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andTaskTypeEqualTo(String value) {
            return add("task_type", "=", value);
        }

        public Criteria andProcessStatusEqualTo(Integer value) {
            // A null status matches rows whose process_status is null.
            return add("process_status", "=", value);
        }
    }
}
