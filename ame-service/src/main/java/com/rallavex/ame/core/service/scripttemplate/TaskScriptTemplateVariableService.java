/*
 * Declares one operation that takes no input and returns nothing.
 */
package com.rallavex.ame.core.service.scripttemplate;

public interface TaskScriptTemplateVariableService {

    /**
     * 变量类型预测
     */
    void typePrediction();
}
