/*
 * Holds one scheduling task: its id, name, platform (default "default"), status, SQL scripts,
 * context database, and a string map of extra info filled through putExtInfo.
 */
package com.rallavex.ame.core.service.model.script;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 通用调度对象
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TaskScript {

    private String taskId;

    private String taskName;

    @Builder.Default
    private String platform = "default";

    private TaskScriptStatusEnum taskStatus;

    private List<SqlScript> scriptContent;

    private String contextDb;

    /**
     * Both the builder and the no-arg constructor start with an empty map, so putExtInfo works
     * unless a null map was passed in.
     */
    @Builder.Default
    private Map<String, String> extInfo = new HashMap<>();

    public void putExtInfo(String key, String value) {
        extInfo.put(key, value);
    }
}
