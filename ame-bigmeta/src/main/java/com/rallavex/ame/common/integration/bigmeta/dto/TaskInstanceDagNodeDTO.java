/*
 * Holds the status, instance id and node type of one DAG node, built through the Lombok builder.
 */
package com.rallavex.ame.common.integration.bigmeta.dto;

import lombok.Builder;
import lombok.Data;

/**
 * BigMeta任务实例DAG节点状态
 */
@Data
@Builder
public class TaskInstanceDagNodeDTO {

    private String status;

    private String instanceId;

    private String nodeType;
}
