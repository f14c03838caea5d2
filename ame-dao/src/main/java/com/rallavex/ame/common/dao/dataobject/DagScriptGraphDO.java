/*
 * One edge from srcId to dstId, with its batch number.
 */
package com.rallavex.ame.common.dao.dataobject;

import java.util.Date;

import lombok.Data;

/**
 * 脚本 DAG 的边 src_id -> dst_id，表 dag_script_graph
 */
@Data
public class DagScriptGraphDO {
    private Long id;
    private String srcId;
    private String dstId;
    private Integer processBatchNo;
    private Date gmtCreate;
    private Date gmtUpdate;
}
