/*
 * Offers one filter on etl_job_id, a column that CmbJobDO does not carry.
 */
package com.rallavex.ame.common.dao.dataobject;

/**
 * 表 cmb_job 的查询条件
 */
public class CmbJobDOExample extends AbstractExample<CmbJobDOExample.Criteria> {

    public CmbJobDOExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andEtlJobIdEqualTo(String value) {
            // A null id becomes "etl_job_id is null".
            return add("etl_job_id", "=", value);
        }
    }
}
