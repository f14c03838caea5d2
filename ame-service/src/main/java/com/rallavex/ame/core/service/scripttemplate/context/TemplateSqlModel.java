/*
 * Template of one SQL statement: its position, original text, statement type and grammar, its
 * templated text with a fingerprint, and the variables behind its placeholders. Instances are made
 * through the Lombok builder.
 */
package com.rallavex.ame.core.service.scripttemplate.context;

import com.rallavex.ame.core.service.model.script.SqlGrammarTypeEnum;
import com.rallavex.bigmeta.parse.enums.SqlType;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * 单条sql的模板
 */
@Data
@Builder
public class TemplateSqlModel {

    private Integer index;

    private String originalSql;

    private SqlType sqlType;

    private SqlGrammarTypeEnum sqlGrammarTypeEnum;

    /**
     * 模板sql去除空格后的md5
     */
    private String templateFingerprint;

    /**
     * 常量替换为'${n}'后的sql
     */
    private String templateSql;

    private List<TemplateVariable> templateVariables;
}
