/*
 * Where a script's body is kept: inline content, a local path or a remote path.
 */
package com.rallavex.ame.core.service.model.ingestion;

import java.util.Objects;

public enum  ScriptStorageTypeEnum {

    // 文件内容
    CONTENT,
    // 本地存储路径
    LOCAL_FILE,
    // 远程存储路径
    REMOTE_FILE;

    /**
     * Case-insensitive, so "local_file" gives LOCAL_FILE; null or an unknown name falls back to
     * CONTENT and never returns null.
     */
    public static ScriptStorageTypeEnum getByName(String name) {
        if (Objects.isNull(name)) {
            return CONTENT;
        }
        for (ScriptStorageTypeEnum scriptStorageTypeEnum : values()) {
            if (scriptStorageTypeEnum.name().equalsIgnoreCase(name)) {
                return scriptStorageTypeEnum;
            }
        }
        return CONTENT;
    }
}
