/*
 * One DAG node row: a script, the views it reads, the single view it writes, where it runs, and a
 * processed flag.
 */
package com.rallavex.ame.common.dao.dataobject;

import java.util.Date;

import lombok.Data;

/**
 * 视图 DAG 的节点，每个输出视图一行，表 ame_dag_content
 */
@Data
public class DagContentDO {
    private Long id;
    private String script;
    /**
     * All input views are kept in one string, while outputView names exactly one view.
     */
    private String inputViews;
    private String outputView;
    private String datasourceName;
    private String databaseName;
    private String databaseSchema;
    private String scriptType;
    private Boolean isProcessed;
    private Date gmtCreate;
    private Date gmtUpdate;
}
