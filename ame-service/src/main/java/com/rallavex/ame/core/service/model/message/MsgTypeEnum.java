/*
 * Message kinds: normal, finish, and normal retry.
 */
package com.rallavex.ame.core.service.model.message;

/**
 * 消息类型
 */
public enum MsgTypeEnum {
    NORMAL,
    FINISH,
    NORMAL_RETRY
}
