/*
 * One parsed SQL statement: its text, path, type, id, context database and parse flag.
 */
package com.rallavex.ame.common.dao.dataobject;

import java.util.Date;

import lombok.Data;

/**
 * 表级 DAG 解析过的 sql，表 dag_sql
 */
@Data
public class DagSqlDO {
    private String sql;
    private String sqlPath;
    private String sqlType;
    private String sqlId;
    private String contextDb;
    private Boolean isParse;
    private Date gmtCreate;
    private Date gmtUpdate;
}
