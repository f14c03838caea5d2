package com.rallavex.ame.common.dao.mapper;

/**
 * 任务实例 DAG 节点；代码只注入、不调用，故没有语句
 */
public interface TaskInstanceDagNodeDOMapper {
}
