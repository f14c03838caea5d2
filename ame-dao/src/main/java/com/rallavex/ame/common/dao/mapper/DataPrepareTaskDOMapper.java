/*
 * Mapper for data_prepare_task. It inserts a record through insertSelective, selects by Example
 * criteria, and updates the rows matched by an example with the fields set on a record.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.DataPrepareTaskDO;
import com.rallavex.ame.common.dao.dataobject.DataPrepareTaskDOExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 表 data_prepare_task
 */
public interface DataPrepareTaskDOMapper {
    int insertSelective(DataPrepareTaskDO record);

    List<DataPrepareTaskDO> selectByExample(DataPrepareTaskDOExample example);

    int updateByExampleSelective(@Param("record") DataPrepareTaskDO record, @Param("example") DataPrepareTaskDOExample example);
}
