/*
 * One script node: its id, parse, root, leaf and lineage flags, the tables it reads and writes,
 * and where it runs. Input and output tables are arrays, not joined strings.
 */
package com.rallavex.ame.common.dao.dataobject;

import java.util.Date;

import lombok.Data;

/**
 * 脚本 DAG 的节点，表 dag_script
 */
@Data
public class DagScriptDO {
    private Long id;
    private String scriptId;
    private Boolean isParse;
    private Boolean isRoot;
    private Boolean isLeaf;
    private Boolean isLineage;
    private String[] inputTables;
    private String[] outputTables;
    private String script;
    private String scriptType;
    private String storagePath;
    private String datasourceName;
    private String databaseName;
    private String databaseSchema;
    /**
     * The batch number matches the one carried by script graph edges.
     */
    private Integer processBatchNo;
    private Date gmtCreate;
    private Date gmtUpdate;
}
