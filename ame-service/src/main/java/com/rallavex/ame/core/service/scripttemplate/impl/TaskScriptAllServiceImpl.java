/*
 * Loads the full task record for a task id and platform through a generated example query,
 * combining both criteria with AND.
 */
package com.rallavex.ame.core.service.scripttemplate.impl;

import com.rallavex.ame.common.dao.dataobject.TaskScriptAllDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptAllDOExample;
import com.rallavex.ame.common.dao.mapper.TaskScriptAllDOMapper;
import com.rallavex.ame.core.service.scripttemplate.TaskScriptAllService;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class TaskScriptAllServiceImpl implements TaskScriptAllService {

    @Resource
    private TaskScriptAllDOMapper taskScriptAllDOMapper;

    @Override
    public TaskScriptAllDO getByTaskId(String taskId, String platform) {
        TaskScriptAllDOExample example = new TaskScriptAllDOExample();
        TaskScriptAllDOExample.Criteria criteria = example.createCriteria();
        criteria.andTaskIdEqualTo(taskId);
        criteria.andTaskPlatformEqualTo(platform);
        List<TaskScriptAllDO> taskScriptAllDOS = taskScriptAllDOMapper.selectByExample(example);
        // Callers must handle null when nothing matches. When several rows match, the first one in
        // mapper order is returned because no ordering is applied.
        if (CollectionUtils.isEmpty(taskScriptAllDOS)) {
            return null;
        }
        return taskScriptAllDOS.get(0);
    }

}
