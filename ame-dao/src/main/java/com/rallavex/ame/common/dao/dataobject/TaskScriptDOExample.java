/*
 * Filters on id lower bound and process status.
 */
package com.rallavex.ame.common.dao.dataobject;

/**
 * 表 task_script 的查询条件
 */
public class TaskScriptDOExample extends AbstractExample<TaskScriptDOExample.Criteria> {

    public TaskScriptDOExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andIdGreaterThan(Long value) {
            // Exclusive bound, and null throws.
            return add("id", ">", value);
        }

        public Criteria andProcessStatusEqualTo(Integer value) {
            // A null status becomes "process_status is null".
            return add("process_status", "=", value);
        }
    }
}
