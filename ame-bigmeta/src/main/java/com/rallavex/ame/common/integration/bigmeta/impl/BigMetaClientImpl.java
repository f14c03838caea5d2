/*
 * Implements the BigMeta calls as HTTP requests against the base URL from sql.parser.bigMetaUrl,
 * building each URL with MessageFormat from a path template. The two lookups issue a GET and
 * either return the body or unpack a number from it. The node update posts a JSON body and retries
 * with doubling waits before giving up.
 */
package com.rallavex.ame.common.integration.bigmeta.impl;

import com.rallavex.ame.common.integration.bigmeta.BigMetaClient;
import com.rallavex.ame.common.integration.bigmeta.dto.TaskInstanceDagNodeDTO;
import com.rallavex.ame.common.util.constants.CommonConstants;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.common.util.utils.HttpClientTool;
import com.rallavex.ame.common.util.utils.JsonUtil;

import java.text.MessageFormat;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BigMetaClientImpl implements BigMetaClient {

    private final static Logger LOGGER = LoggerFactory.getLogger(BigMetaClientImpl.class);

    @Value("${sql.parser.bigMetaUrl}")
    private String bigMetaUrl;

    /**
     * In these templates {0} is filled with bigMetaUrl and {1} with the caller's argument.
     */
    private static final String LINEAGE_PATH = "{0}/api/task/queryIngestionTaskName?taskType=lineage&datasourceCode={1}";
    private static final String TASKNODE_PATH = "{0}/api/taskInstance/dag/node/modify";
    private static final String CHANNELCNT_PATH = "{0}/api/task/queryChannelCnt?taskType={1}";

    @Override
    public String getIngestionTaskNameByDsName(String datasourceName) {

        String url = MessageFormat.format(LINEAGE_PATH, bigMetaUrl, datasourceName);
        LoggerUtil.info(LOGGER, "getIngestionTaskNameByDsName, url:{}", url);
        String taskName = HttpClientTool.get(url);
        LoggerUtil.info(LOGGER, "getIngestionTaskNameByDsName, taskName:{}", taskName);
        return taskName;
    }

    @Override
    public void updateTaskNodeStatusByNodeType(String nodeType, String instanceId, String status){
        int retry = 0;
        int initTimeOut = 1;
        // Wait multiplier, doubled after each sleep: 1, 2, 4 and so on up to 512 before the tenth
        // retry, a cumulative 1023 multiples of CommonConstants.MILLISECONDS.
        int timeOut = initTimeOut;
        TaskInstanceDagNodeDTO dagNode = TaskInstanceDagNodeDTO.builder()
                .status(status)
                .instanceId(instanceId)
                .nodeType(nodeType)
                .build();
        String jsonString = JsonUtil.toJsonString(dagNode);
        String url = MessageFormat.format(TASKNODE_PATH, bigMetaUrl);
        LoggerUtil.info(LOGGER, "updateTaskNodeStatusByNodeType , url:{}", url);
        for (; ; ) {
            try {
                HttpClientTool.postJson(url, jsonString);
                break;
            } catch (Exception e) {
                // The first failure finds retry at 0. Once ten retries have failed, the eleventh
                // failure is logged and the original exception is rethrown, so the post runs at
                // most eleven times.
                if (retry >= 10) {
                    LoggerUtil.error(LOGGER, "updateTaskNodeStatusByNodeType error , url:{}", url);
                    throw e;
                }
                retry++;
                try {
                    // 失败间隔时间 1秒/2秒/4秒/...
                    Thread.sleep(timeOut * CommonConstants.MILLISECONDS);
                    timeOut = timeOut << 1;
                } catch (InterruptedException interruptedException) {
                    // An interrupt during the wait stops retrying and surfaces as an unchecked
                    // exception.
                    throw new RuntimeException(interruptedException);
                }
            }
        }
        LoggerUtil.info(LOGGER, "updateTaskNodeStatusByNodeType , instanceId:{}", instanceId);
    }

    @Override
    public Integer getChannelCntFromBigMeta(String key) {

        String url = MessageFormat.format(CHANNELCNT_PATH, bigMetaUrl, key);
        LoggerUtil.info(LOGGER, "getChannelCnt, url:{}", url);

        // The body must be a JSON object. Its data entry is cast to Integer, and a missing entry
        // yields null.
        HashMap<String, Object> map = JsonUtil.parseObjectAsMap(HttpClientTool.get(url));
        Integer channelCnt = (Integer) map.get("data");
        LoggerUtil.info(LOGGER, "success get the channel cnt from bigmeta , channel cnt is :{}",channelCnt);
        return channelCnt;
    }
}
