/*
 * Offers one filter, on platform.
 */
package com.rallavex.ame.common.dao.dataobject;

/**
 * 表 task_variable 的查询条件
 */
public class TaskVariableDOExample extends AbstractExample<TaskVariableDOExample.Criteria> {

    public TaskVariableDOExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andTaskPlatformEqualTo(String value) {
            // A null platform becomes "task_platform is null".
            return add("task_platform", "=", value);
        }
    }
}
