/*
 * Script kinds. getByName matches names case-insensitively and returns null for unknown or null
 * names.
 */
package com.rallavex.ame.core.service.model.script;

public enum ScriptTypeEnum {

    TASK,
    DDL,
    VIEW;

    public static ScriptTypeEnum getByName(String name){
        for (ScriptTypeEnum scriptTypeEnum : values()) {
            if(scriptTypeEnum.name().equalsIgnoreCase(name)){
                return scriptTypeEnum;
            }
        }
        return null ;
    }
}
