/*
 * MyBatis mapper whose one method counts rows matching an example's condition groups.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.BigMetaIngestionDataExample;

/**
 * 表 big_meta_ingestion_data
 */
public interface BigMetaIngestionDataMapper {
    long countByExample(BigMetaIngestionDataExample example);
}
