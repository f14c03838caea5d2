/*
 * Maps each input grammar constant to a parser SqlDialect, and looks names up by case-insensitive
 * match.
 */
package com.rallavex.ame.core.service.model.script;

import com.rallavex.bigmeta.parse.enums.SqlDialect;

import org.apache.commons.lang3.StringUtils;

/**
 * SQL 解析input类型枚举类
 */
public enum SqlGrammarTypeEnum {
    /**
     * SPARK carries SPARKSQL and MIX carries HIVE, so the constant name and the dialect name can
     * differ.
     */
    HIVE(SqlDialect.HIVE), GAUSS(SqlDialect.GAUSS), PRESTO(SqlDialect.PRESTO), SPARK(SqlDialect.SPARKSQL), MIX(SqlDialect.HIVE);

    private final SqlDialect sqlDialect;

    public static SqlGrammarTypeEnum getByName(String name){
        // Blank or null names return null without scanning.
        if (StringUtils.isBlank(name)) {
            return null;
        }

        for (SqlGrammarTypeEnum sqlGrammarTypeEnum : values()) {
            if(sqlGrammarTypeEnum.name().equalsIgnoreCase(name)){
                return sqlGrammarTypeEnum;
            }
        }
        return null ;
    }

    SqlGrammarTypeEnum(SqlDialect sqlDialect){
        this.sqlDialect = sqlDialect;
    }

    public SqlDialect getSqlDialect() {
        return sqlDialect;
    }
}
