/*
 * MyBatis mapper that lists variable rows matching the example's condition groups.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.CmbVariableDO;
import com.rallavex.ame.common.dao.dataobject.CmbVariableDOExample;

import java.util.List;

/**
 * 表 cmb_variable
 */
public interface CmbVariableDOMapper {
    List<CmbVariableDO> selectByExample(CmbVariableDOExample example);
}
