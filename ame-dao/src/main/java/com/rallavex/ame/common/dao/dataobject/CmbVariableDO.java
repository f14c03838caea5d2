/*
 * Holds a variable's name and value, with Lombok accessors.
 */
package com.rallavex.ame.common.dao.dataobject;

import lombok.Data;

/**
 * cmb 属域变量，表 cmb_variable
 */
@Data
public class CmbVariableDO {
    private String variableName;
    private String variableValue;
}
