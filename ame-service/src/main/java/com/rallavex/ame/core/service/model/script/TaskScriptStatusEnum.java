/*
 * Lists the statuses a scheduling task can have and turns a name into one of them leniently.
 */
package com.rallavex.ame.core.service.model.script;

import org.apache.commons.lang3.StringUtils;

/**
 * 通用调度平台任务状态
 *
 */
public enum TaskScriptStatusEnum {

    NEW,

    MODIFIED,

    DELETE;

    /**
     * Matches case-insensitively, so "modified" gives MODIFIED; a blank or unknown name falls back
     * to NEW and never to null.
     */
    public static TaskScriptStatusEnum getByName(String name) {
        if (StringUtils.isBlank(name)) {
            return NEW;
        }
        for (TaskScriptStatusEnum taskScriptStatusEnum : TaskScriptStatusEnum.values()) {
            if (taskScriptStatusEnum.name().equalsIgnoreCase(name)) {
                return taskScriptStatusEnum;
            }
        }
        return NEW;
    }

}
