/*
 * Builds, for one task platform, a map from variable key to variable value out of the task
 * variable table, and LocalCache keeps it per platform and reloads it after ten minutes. Rows are
 * read through the mapper's example query, filtered on platform and sorted by id.
 */
package com.rallavex.ame.core.service.cache;

import com.alibaba.fastjson.JSON;
import com.rallavex.ame.common.dao.dataobject.TaskVariableDO;
import com.rallavex.ame.common.dao.dataobject.TaskVariableDOExample;
import com.rallavex.ame.common.dao.mapper.TaskVariableDOMapper;
import com.rallavex.ame.common.util.logger.LoggerUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * task variable cache by platform
 */
@Component
public class GlobalVariableCache extends LocalCache<Map<String, String>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalVariableCache.class);

    @Resource
    private TaskVariableDOMapper taskVariableDOMapper;

    @Override
    Map<String, String> fetchData(String platform) {
        LoggerUtil.info(LOGGER, "GlobalVariableCache fetchData platform:{}", platform);
        TaskVariableDOExample example = new TaskVariableDOExample();
        TaskVariableDOExample.Criteria criteria= example.createCriteria();
        criteria.andTaskPlatformEqualTo(platform);
        // Ascending id order means that if two rows share a varKey, the row with the higher id is
        // put last and its value wins; with ids 3 and 7 for the same key, the value from id 7 is
        // kept.
        example.setOrderByClause("id asc");
        List<TaskVariableDO> taskVariableDOS = taskVariableDOMapper.selectByExample(example);
        // An empty or null result gives an empty map rather than null, so a platform with no
        // variables is still cached and callers need no null check.
        if (CollectionUtils.isEmpty(taskVariableDOS)) {
            LoggerUtil.info(LOGGER, "GlobalVariableCache fetchData null, platform:{}", platform);
            return new HashMap<>(1);
        }
        Map<String, String> vars = new HashMap<>(taskVariableDOS.size());
        for (TaskVariableDO taskVariableDO : taskVariableDOS) {
            vars.put(taskVariableDO.getVarKey(), taskVariableDO.getVarValue());
        }
        // The whole map is logged as JSON, values included, on every load and refresh.
        LoggerUtil.info(LOGGER, "GlobalVariableCache fetchData platform:{}, vars{}",
            platform, JSON.toJSONString(vars));
        return vars;
    }
}
