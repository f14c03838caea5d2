/*
 * Predicted formats for template variables: a constant, a dynamic variable, or one of four
 * date-time patterns, each with a code string.
 */
package com.rallavex.ame.core.service.scripttemplate.context;

/**
 * 模板变量预测类型，code写入输出sql的占位符
 */
public enum TemplateVariableTypeEnum {
    CONSTANT("constant"),
    DYNAMIC_VAR("dynamic_var"),
    YYYYMMDD("yyyyMMdd"),
    YYYY_MM_DD("yyyy-MM-dd"),
    YYYY_MM_DD_HH_MM_SS("yyyy-MM-dd HH:mm:ss"),
    YYYY_MM_DD_HH_mm_ss_SSS("yyyy-MM-dd HH:mm:ss.SSS");

    private final String code;

    TemplateVariableTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Exact, case-sensitive match on the code. For example, "yyyy-MM-dd" gives YYYY_MM_DD, while
     * unknown codes and null give null.
     */
    public static TemplateVariableTypeEnum getByCode(String code) {
        for (TemplateVariableTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
