/*
 * MyBatis mapper that lists job rows matching the example's condition groups.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.CmbJobDO;
import com.rallavex.ame.common.dao.dataobject.CmbJobDOExample;

import java.util.List;

/**
 * 表 cmb_job
 */
public interface CmbJobDOMapper {
    List<CmbJobDO> selectByExample(CmbJobDOExample example);
}
