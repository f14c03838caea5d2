/*
 * Lineage message built with Lombok. It carries a trace id, a message type, the content payload
 * and the path of the script it came from.
 */
package com.rallavex.ame.core.service.model.message;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 发往BigMeta的血缘消息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AirflowLineageEvent {

    private String traceId;

    private String msgType;

    private ContentInfo content;

    private String scriptPath;
}
