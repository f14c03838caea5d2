/*
 * Offers one filter on script_id, a column that CmbScriptDO does not carry.
 */
package com.rallavex.ame.common.dao.dataobject;

/**
 * 表 cmb_script 的查询条件
 */
public class CmbScriptDOExample extends AbstractExample<CmbScriptDOExample.Criteria> {

    public CmbScriptDOExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andScriptIdEqualTo(String value) {
            // A null id becomes "script_id is null".
            return add("script_id", "=", value);
        }
    }
}
