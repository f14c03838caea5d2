/*
 * MyBatis mapper that lists job and script pairs matching the example's condition groups.
 */
package com.rallavex.ame.common.dao.mapper;

import com.rallavex.ame.common.dao.dataobject.CmbJobScriptDO;
import com.rallavex.ame.common.dao.dataobject.CmbJobScriptDOExample;

import java.util.List;

/**
 * 表 cmb_job_script
 */
public interface CmbJobScriptDOMapper {
    List<CmbJobScriptDO> selectByExample(CmbJobScriptDOExample example);
}
