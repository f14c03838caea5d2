/*
 * Filters on exact id, id lower bound and process status.
 */
package com.rallavex.ame.common.dao.dataobject;

/**
 * 表 task_log_delta 的查询条件
 */
public class TaskLogDeltaDOExample extends AbstractExample<TaskLogDeltaDOExample.Criteria> {

    public TaskLogDeltaDOExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andIdEqualTo(Long value) {
            return add("id", "=", value);
        }

        public Criteria andIdGreaterThan(Long value) {
            // Exclusive bound: 0 keeps every row with a positive id, and null throws.
            return add("id", ">", value);
        }

        public Criteria andProcessStatusEqualTo(Integer value) {
            // A null status becomes "process_status is null".
            return add("process_status", "=", value);
        }
    }
}
