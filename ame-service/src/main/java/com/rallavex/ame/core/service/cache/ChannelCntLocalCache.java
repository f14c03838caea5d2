/*
 * Loads a key's channel count from the BigMeta client through LocalCache, which keeps and
 * refreshes the result.
 */
package com.rallavex.ame.core.service.cache;

import com.rallavex.ame.common.integration.bigmeta.BigMetaClient;
import com.rallavex.ame.common.util.logger.LoggerUtil;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 获取渠道数量本地缓存
 */
@Component
public class ChannelCntLocalCache extends LocalCache<Integer> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChannelCntLocalCache.class);
    @Resource
    private BigMetaClient bigMetaClient;

    @Override
    Integer fetchData(String key) {
        LoggerUtil.info(LOGGER, "query {}", key);
        // Whatever this returns is cached as is for that key.
        Integer channelCnt = bigMetaClient.getChannelCntFromBigMeta(key);
        LoggerUtil.info(LOGGER, "channel cnt is {}", channelCnt);
        return channelCnt;
    }
}
