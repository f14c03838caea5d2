/*
 * Lists actuator kinds. getByName matches a name case-insensitively against ScriptTypeEnum
 * constants and returns null when none matches.
 */
package com.rallavex.ame.core.service.model.ingestion;

import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;

public enum ActuatorEnum {

    TASK,
    DDL,
    VIEW,
    DAG_CONTENT,
    MSG_RECORD,
    INGESTION_DATA,
    ;

    public static ScriptTypeEnum getByName(String name) {
        for (ScriptTypeEnum scriptTypeEnum : ScriptTypeEnum.values()) {
            if (scriptTypeEnum.name().equalsIgnoreCase(name)) {
                return scriptTypeEnum;
            }
        }
        return null;
    }

}
