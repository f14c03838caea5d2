/*
 * Mapper for task_log_delta. It only reads rows matching an Example and applies a selective update
 * to the rows an example matches.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.TaskLogDeltaDO;
import com.rallavex.ame.common.dao.dataobject.TaskLogDeltaDOExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 表 task_log_delta
 */
public interface TaskLogDeltaDOMapper {
    List<TaskLogDeltaDO> selectByExample(TaskLogDeltaDOExample example);

    int updateByExampleSelective(@Param("record") TaskLogDeltaDO record, @Param("example") TaskLogDeltaDOExample example);
}
