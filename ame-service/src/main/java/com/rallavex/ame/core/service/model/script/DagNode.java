/*
 * Serializable Lombok bean for one SQL element: views read, view written, data source, database,
 * schema, channel number and dialect.
 */
package com.rallavex.ame.core.service.model.script;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SQL 元素
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DagNode implements Serializable {

    private List<String> inputView;

    private String outputView;

    /**
     * Builder.Default makes built nodes start with a fresh false flag instead of null.
     */
    @Builder.Default
    private AtomicBoolean isProcessed = new AtomicBoolean(false);

    private String dataSourceName;

    private String dataBaseName;

    private String dataBaseSchema;

    private Integer channelNo;

    private String sqlDialect;

}
