/*
 * Event that names a downstream DAG node by dstId, together with the processing batch number it
 * belongs to.
 */
package com.rallavex.ame.core.service.model.message;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DAG下游节点执行事件
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DagEvent {

    private String dstId;

    private Integer processBatchNo;
}
