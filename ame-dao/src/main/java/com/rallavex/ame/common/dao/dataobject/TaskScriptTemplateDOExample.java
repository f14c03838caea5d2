/*
 * Filters on task id and platform. Chaining both finds one task's template rows.
 */
package com.rallavex.ame.common.dao.dataobject;

/**
 * 表 task_script_template 的查询条件
 */
public class TaskScriptTemplateDOExample extends AbstractExample<TaskScriptTemplateDOExample.Criteria> {

    public TaskScriptTemplateDOExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andTaskIdEqualTo(String value) {
            return add("task_id", "=", value);
        }

        public Criteria andTaskPlatformEqualTo(String value) {
            // A null platform becomes "task_platform is null".
            return add("task_platform", "=", value);
        }
    }
}
