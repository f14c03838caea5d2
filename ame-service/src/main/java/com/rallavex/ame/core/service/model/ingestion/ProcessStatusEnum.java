/*
 * Processing states, each with a fixed integer code that getByCode maps back to the constant.
 */
package com.rallavex.ame.core.service.model.ingestion;

import java.util.Objects;

public enum ProcessStatusEnum {

    INIT(0),
    SUCCESS(1),
    FAILURE(2),
    PROCESSING(3);

    private final Integer code;

    ProcessStatusEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    /**
     * Linear scan using Integer.equals, so 3 returns PROCESSING, while null or an unknown code
     * such as 4 returns null.
     */
    public static ProcessStatusEnum getByCode(Integer statusCode) {
        if (Objects.isNull(statusCode)) {
            return null;
        }
        for (ProcessStatusEnum processStatusEnum : ProcessStatusEnum.values()) {
            if (processStatusEnum.getCode().equals(statusCode)) {
                return processStatusEnum;
            }
        }
        return null;
    }
}
