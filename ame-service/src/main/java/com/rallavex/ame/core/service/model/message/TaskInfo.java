/*
 * Identifies a task in a message by name, id and platform. Lombok supplies accessors, a builder
 * and constructors.
 */
package com.rallavex.ame.core.service.model.message;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskInfo {

    private String taskName;

    private String taskId;

    private String platform;
}
