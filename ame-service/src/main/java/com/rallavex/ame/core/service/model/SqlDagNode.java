/*
 * Recursive node of a table lineage tree: a table guid plus child nodes of the same type.
 */
package com.rallavex.ame.core.service.model;

import java.util.List;

import lombok.Data;

/**
 * 表血缘树节点
 */
@Data
public class SqlDagNode {

    private String tableGuid;

    private List<SqlDagNode> children;
}
