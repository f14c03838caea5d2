/*
 * Enumerates five sink type constants with no extra fields or behaviour.
 */
package com.rallavex.ame.core.service.model.script;

/**
 * SQL 解析output类型枚举类
 */
public enum SinkTypeEnum {

    DAG, MESSAGE, DAG_MESSAGE, PG, PARSER
}
