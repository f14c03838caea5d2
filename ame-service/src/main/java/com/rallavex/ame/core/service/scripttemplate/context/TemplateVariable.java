/*
 * A placeholder with the distinct constant values seen for it. @Builder.Default gives each built
 * instance its own empty value list, so instances never share one.
 */
package com.rallavex.ame.core.service.scripttemplate.context;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * 模板变量：占位符'${n}'及其出现过的常量值
 */
@Data
@Builder
public class TemplateVariable {

    private Integer varIndex;

    private String varKey;

    @Builder.Default
    private List<String> varValue = new ArrayList<>();

    private TemplateVariableTypeEnum predictType;

    /**
     * 同一模板指纹的sql之间，以占位符合并变量
     */
    public String getUk() {
        return varKey;
    }

    /**
     * Keeps values unique in first-seen order with a linear contains check. A null value is stored
     * at most once.
     */
    public void addVarValueIfNotExist(String value) {
        if (!varValue.contains(value)) {
            varValue.add(value);
        }
    }
}
