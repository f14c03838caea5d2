/*
 * Filters on cmd_id and group_name, neither of which CmbVariableDO carries.
 */
package com.rallavex.ame.common.dao.dataobject;

/**
 * 表 cmb_variable 的查询条件
 */
public class CmbVariableDOExample extends AbstractExample<CmbVariableDOExample.Criteria> {

    public CmbVariableDOExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andCmdIdEqualTo(String value) {
            return add("cmd_id", "=", value);
        }

        public Criteria andGroupNameEqualTo(String value) {
            // Chaining both filters gives "cmd_id = ? and group_name = ?" in one group, and a null
            // argument turns its part into "is null".
            return add("group_name", "=", value);
        }
    }
}
