/*
 * Holds one platform's variable key and value.
 */
package com.rallavex.ame.common.dao.dataobject;

import lombok.Data;

/**
 * 平台的全局变量，表 task_variable
 */
@Data
public class TaskVariableDO {
    private String taskPlatform;
    private String varKey;
    private String varValue;
}
