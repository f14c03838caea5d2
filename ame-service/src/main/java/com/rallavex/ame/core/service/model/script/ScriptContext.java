/*
 * Mutable Lombok holder that carries one script's parameters in a single object: type, datasource,
 * SQL nodes, variables, channel and collection start time. The collections start empty, so the add
 * methods work on a fresh instance.
 */
package com.rallavex.ame.core.service.model.script;

import com.rallavex.ame.core.service.model.message.MsgTypeEnum;
import com.rallavex.ame.core.service.model.message.SqlNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Data;

/**
 * 脚本上下文对象,用于一次性传递关联过程参数
 *
 */
@Data
public class ScriptContext {

    private ScriptTypeEnum scriptType;

    private TaskScript taskScript;

    private String contextDb;

    private String databaseSchema;

    private String datasourceName;

    @Deprecated
    private List<String> sqls;

    private List<SqlNode> sqlNodes = new ArrayList<>();

    private Map<String, String> variables = new HashMap<>();

    private Map<String, String> globalVariables = new HashMap<>();

    private Integer channel;

    private String scriptPath;

    private String ingestionTaskName;

    private Long collectStartTime = 0L;

    private MsgTypeEnum msgTypeEnum = MsgTypeEnum.NORMAL;

    /**
     * Null or zero means unset, so each such call returns the current clock rather than a stored
     * time.
     */
    public Long getCollectStartTime() {
        if (Objects.isNull(collectStartTime) || collectStartTime == 0) {
            return System.currentTimeMillis();
        }
        return this.collectStartTime;
    }

    /**
     * Merges into the existing map: a null argument is ignored, and keys already present are
     * overwritten.
     */
    public void putAllVariables(Map<String, String> variables) {
        if (Objects.isNull(variables)) {
            return;
        }
        this.variables.putAll(variables);
    }

    /**
     * Null nodes are skipped rather than appended.
     */
    public void addSqlNode(SqlNode sqlNode) {
        if (Objects.isNull(sqlNode)) {
            return;
        }
        sqlNodes.add(sqlNode);
    }

}
