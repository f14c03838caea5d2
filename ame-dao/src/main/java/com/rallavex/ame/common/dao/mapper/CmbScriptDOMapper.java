/*
 * MyBatis mapper that lists script rows matching the example's condition groups.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.CmbScriptDO;
import com.rallavex.ame.common.dao.dataobject.CmbScriptDOExample;

import java.util.List;

/**
 * 表 cmb_script
 */
public interface CmbScriptDOMapper {
    List<CmbScriptDO> selectByExample(CmbScriptDOExample example);
}
