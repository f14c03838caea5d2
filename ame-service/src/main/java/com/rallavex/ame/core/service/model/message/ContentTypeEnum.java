/*
 * The three kinds of message content: a task, a SQL statement, or a task deletion.
 */
package com.rallavex.ame.core.service.model.message;

/**
 * 消息内容类型
 */
public enum ContentTypeEnum {
    TASK,
    SQL,
    TASK_DELETE
}
