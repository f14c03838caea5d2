/*
 * Mutable file message holding the file's content and name, a metadata event type and a ddl flag.
 */
package com.rallavex.ame.core.service.model.message;

import lombok.Data;

/**
 * 文件消息
 */
@Data
public class FileMessageEvent {

    private boolean ddl;

    private String content;

    private String metadataEventType;

    private String fileName;
}
