/*
 * Filters on id, id lower bound, process status, task id, platform and task name.
 */
package com.rallavex.ame.common.dao.dataobject;

/**
 * 表 task_script_all 的查询条件
 */
public class TaskScriptAllDOExample extends AbstractExample<TaskScriptAllDOExample.Criteria> {

    public TaskScriptAllDOExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andIdEqualTo(Long value) {
            return add("id", "=", value);
        }

        public Criteria andIdGreaterThan(Long value) {
            // Exclusive bound, and null throws, unlike the "=" filters here.
            return add("id", ">", value);
        }

        public Criteria andProcessStatusEqualTo(Integer value) {
            return add("process_status", "=", value);
        }

        public Criteria andTaskIdEqualTo(String value) {
            return add("task_id", "=", value);
        }

        public Criteria andTaskPlatformEqualTo(String value) {
            // Null becomes "task_platform is null".
            return add("task_platform", "=", value);
        }

        public Criteria andTaskNameEqualTo(String value) {
            return add("task_name", "=", value);
        }
    }
}
