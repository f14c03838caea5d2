/*
 * Declares the calls made to the BigMeta service: look up an ingestion task name, update a task
 * DAG node's status, and read a channel count.
 */
package com.rallavex.ame.common.integration.bigmeta;

public interface BigMetaClient {

    /**
     * 通过数据源名称获得采集任务名称
     * */
    String getIngestionTaskNameByDsName(String datasourceName);

    /**
     * 修改节点信息
     * */
    void updateTaskNodeStatusByNodeType(String nodeType, String instanceId, String status);

    /**
     * 调用bigmeta接口，通过Key获得对应的ChannelCnt
     * @Param: queryKey
     * @return: queryKey对应的ChannelCnt
     */
    Integer getChannelCntFromBigMeta(String queryKey);
}
