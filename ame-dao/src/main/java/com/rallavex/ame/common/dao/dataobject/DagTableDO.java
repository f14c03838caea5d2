/*
 * One table node: its guid, the sql ids kept in one string, and a root flag.
 */
package com.rallavex.ame.common.dao.dataobject;

import java.util.Date;

import lombok.Data;

/**
 * 表级 DAG 的表节点，表 dag_table
 */
@Data
public class DagTableDO {
    private Long id;
    private String tableGuid;
    private String sqlIds;
    private Boolean isRoot;
    private Date gmtCreate;
    private Date gmtUpdate;
}
