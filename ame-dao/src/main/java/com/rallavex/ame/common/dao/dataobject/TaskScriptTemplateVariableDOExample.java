/*
 * Filters on the template SQL id, either one id or a list of ids.
 */
package com.rallavex.ame.common.dao.dataobject;

import java.util.List;

/**
 * 表 task_script_template_variable 的查询条件
 */
public class TaskScriptTemplateVariableDOExample extends AbstractExample<TaskScriptTemplateVariableDOExample.Criteria> {

    public TaskScriptTemplateVariableDOExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andTemplateSqlIdEqualTo(Long value) {
            return add("template_sql_id", "=", value);
        }

        public Criteria andTemplateSqlIdIn(List<Long> value) {
            // Stores "template_sql_id in" with the list. A null list throws, while a null single
            // id above becomes "is null".
            return add("template_sql_id", "in", value);
        }
    }
}
