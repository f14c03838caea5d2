/*
 * Filters on id, status, retry status, message type and tenant. Each call adds one condition to
 * the same and-group through AbstractExample.add.
 */
package com.rallavex.ame.common.dao.dataobject;

import java.util.List;

/**
 * 表 big_meta_ingestion_msg_record 的查询条件
 */
public class BigMetaIngestionMsgRecordDOExample extends AbstractExample<BigMetaIngestionMsgRecordDOExample.Criteria> {

    public BigMetaIngestionMsgRecordDOExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andIdEqualTo(Long value) {
            // A null id becomes "id is null" rather than an error.
            return add("id", "=", value);
        }

        public Criteria andIdGreaterThan(Long value) {
            // A null bound throws here, unlike the "=" filters. Example: 100 gives "id > 100",
            // which keeps rows with id 101 and above.
            return add("id", ">", value);
        }

        public Criteria andStatusIn(List<Short> value) {
            // Takes Short values to match the Short status of the record.
            return add("status", "in", value);
        }

        public Criteria andRetryStatusEqualTo(Integer value) {
            // A null value matches rows whose retry_status is null.
            return add("retry_status", "=", value);
        }

        public Criteria andMsgTypeEqualTo(String value) {
            return add("msg_type", "=", value);
        }

        public Criteria andTenantIdEqualTo(Long value) {
            return add("tenant_id", "=", value);
        }
    }
}
