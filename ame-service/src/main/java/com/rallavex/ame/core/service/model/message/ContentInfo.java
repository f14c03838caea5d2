/*
 * Payload of a lineage message: collection settings, database context, the kind of content, the
 * SQL statements with their dialects, variable values and the owning task. Lombok provides the
 * builder and both constructors.
 */
package com.rallavex.ame.core.service.model.message;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 消息内容
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ContentInfo {

    private Boolean updateSchema;

    private Long collectStartTime;

    private String datasourceName;

    private String contextDb;

    private String databaseSchema;

    private String contentType;

    private String instanceId;

    private String nodeType;

    private List<SqlNode> sqlNodes;

    private Map<String, String> variables;

    private TaskInfo task;
}
