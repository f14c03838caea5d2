/*
 * MyBatis mapper for message records: count, insert, select and conditional update, all driven by
 * the example's condition groups.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.BigMetaIngestionMsgRecordDO;
import com.rallavex.ame.common.dao.dataobject.BigMetaIngestionMsgRecordDOExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 表 big_meta_ingestion_msg_record
 */
public interface BigMetaIngestionMsgRecordDOMapper {
    long countByExample(BigMetaIngestionMsgRecordDOExample example);

    /**
     * Returns the number of rows inserted.
     */
    int insert(BigMetaIngestionMsgRecordDO record);

    List<BigMetaIngestionMsgRecordDO> selectByExample(BigMetaIngestionMsgRecordDOExample example);

    /**
     * Both arguments are named so the mapper SQL can address record and example apart. Returns the
     * number of rows changed.
     */
    int updateByExampleSelective(@Param("record") BigMetaIngestionMsgRecordDO record, @Param("example") BigMetaIngestionMsgRecordDOExample example);
}
