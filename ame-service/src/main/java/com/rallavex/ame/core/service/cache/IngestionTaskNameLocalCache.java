/*
 * Maps a datasource name to its ingestion task name through the BigMeta client, and on each lookup
 * also passes that name to the ingestion configuration, with LocalCache keeping the result per
 * name.
 */
package com.rallavex.ame.core.service.cache;

import com.rallavex.ame.common.integration.bigmeta.BigMetaClient;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.core.service.script.sink.PgIngestionConfiguration;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 获取任务名称本地缓存
 */
@Component
public class IngestionTaskNameLocalCache extends LocalCache<String> {
    private static final Logger LOGGER = LoggerFactory.getLogger(IngestionTaskNameLocalCache.class);
    @Resource
    private PgIngestionConfiguration pgIngestionConfiguration;
    @Resource
    private BigMetaClient bigMetaClient;

    @Override
    String fetchData(String key) {
        LoggerUtil.info(LOGGER, "query airflow ingestion task name, key:{}", key);
        String taskName = bigMetaClient.getIngestionTaskNameByDsName(key);
        LoggerUtil.info(LOGGER, "query airflow ingestion task name, taskName:{}", taskName);
        // Runs on every load and every ten-minute refresh, not just the first time, so
        // updateChannel is called again each time the entry is reloaded, even if the name is
        // unchanged.
        pgIngestionConfiguration.updateChannel(taskName);
        return taskName;
    }
}
