/*
 * Filters on id, process status, due time and the task and platform pair.
 */
package com.rallavex.ame.common.dao.dataobject;

/**
 * 表 task_retry 的查询条件
 */
public class TaskRetryDOExample extends AbstractExample<TaskRetryDOExample.Criteria> {

    public TaskRetryDOExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andIdEqualTo(Long value) {
            return add("id", "=", value);
        }

        public Criteria andProcessStatusEqualTo(Integer value) {
            return add("process_status", "=", value);
        }

        public Criteria andNextRetryTimeLessThanOrEqualTo(Long value) {
            // Inclusive: a due time equal to the bound is included, and a null bound throws.
            return add("next_retry_time", "<=", value);
        }

        public Criteria andTaskIdEqualTo(String value) {
            return add("task_id", "=", value);
        }

        public Criteria andTaskPlatformEqualTo(String value) {
            // A null platform becomes "task_platform is null", so tasks without a platform can
            // still be matched.
            return add("task_platform", "=", value);
        }
    }
}
