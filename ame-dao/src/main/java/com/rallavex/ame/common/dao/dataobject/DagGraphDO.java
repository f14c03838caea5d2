/*
 * One edge from srcGuid to dstGuid, with the sql id it came from and a batch number.
 */
package com.rallavex.ame.common.dao.dataobject;

import java.util.Date;

import lombok.Data;

/**
 * 表级 DAG 的边 src_guid -> dst_guid，表 dag_graph
 */
@Data
public class DagGraphDO {
    private String srcGuid;
    private String dstGuid;
    private String sqlId;
    private Integer processBatchNo;
    private Date gmtCreate;
    private Date gmtUpdate;
}
