/*
 * Holds the state shared by one graph run. It maps each output view name to its node, keeps a
 * mutable graph over those names, and holds the root and isolated name sets and the groups of
 * related views used to assign channels.
 */
package com.rallavex.ame.core.service.script;

import com.rallavex.ame.core.service.model.script.DagNode;
import com.google.common.graph.MutableGraph;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class DagContext implements Serializable {
    /**
     * 视图名到节点的映射
     */
    Map<String, DagNode> dagNodeMap;
    /**
     * 有向图
     */
    MutableGraph<String> graph;

    /**
     * 根节点
     */
    Set<String> rootNodes;

    /**
     * 孤立节点
     */
    Set<String> isolatedDagSet;

    /**
     * 相关联的view 集合
     */
    List<Set<String>> channelSet;
}
