/*
 * Maps watched file extensions to constants, and lets callers find a constant from an extension
 * string.
 */
package com.rallavex.ame.core.service.model.message;

/**
 * 监听的文件扩展名，不带点
 */
public enum FileExtensionEnum {
    DDL("ddl"),
    VIEW("view"),
    HQL("hql"),
    SQL("sql"),
    GSQL("gsql"),
    /**
     * 变量文件 global_variable.conf / date_variable.conf
     */
    CONF("conf");

    private final String extension;

    FileExtensionEnum(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * Linear, case-sensitive match on the extension without its dot. For example, "sql" gives SQL,
     * while "SQL", ".sql" and null all give null.
     */
    public static FileExtensionEnum getByExtension(String extension) {
        for (FileExtensionEnum value : values()) {
            if (value.extension.equals(extension)) {
                return value;
            }
        }
        return null;
    }
}
