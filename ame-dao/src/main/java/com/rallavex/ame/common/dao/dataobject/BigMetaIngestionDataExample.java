/*
 * Query conditions with one filter, status in a list of strings.
 */
package com.rallavex.ame.common.dao.dataobject;

import java.util.List;

/**
 * 表 big_meta_ingestion_data 的查询条件
 */
public class BigMetaIngestionDataExample extends AbstractExample<BigMetaIngestionDataExample.Criteria> {

    public BigMetaIngestionDataExample() {
        super(Criteria::new);
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {
        public Criteria andStatusIn(List<String> value) {
            // A null list throws, and an empty list is still stored as a list value.
            return add("status", "in", value);
        }
    }
}
