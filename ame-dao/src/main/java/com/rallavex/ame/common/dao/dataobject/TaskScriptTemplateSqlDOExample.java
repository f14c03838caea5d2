/*
 * Offers one filter, on the owning template id.
 */
package com.rallavex.ame.common.dao.dataobject;

/**
 * 表 task_script_template_sql 的查询条件
 */
public class TaskScriptTemplateSqlDOExample extends AbstractExample<TaskScriptTemplateSqlDOExample.Criteria> {

    public TaskScriptTemplateSqlDOExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andTemplateIdEqualTo(Long value) {
            // A null id becomes "template_id is null".
            return add("template_id", "=", value);
        }
    }
}
