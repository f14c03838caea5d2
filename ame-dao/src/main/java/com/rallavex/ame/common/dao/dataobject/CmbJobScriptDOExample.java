/*
 * Offers one comparison, etl_job_id greater than a string.
 */
package com.rallavex.ame.common.dao.dataobject;

/**
 * 表 cmb_job_script 的查询条件
 */
public class CmbJobScriptDOExample extends AbstractExample<CmbJobScriptDOExample.Criteria> {

    public CmbJobScriptDOExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andEtlJobIdGreaterThan(String value) {
            // The compared values are strings, so the database's string ordering applies, and a
            // null bound throws.
            return add("etl_job_id", ">", value);
        }
    }
}
