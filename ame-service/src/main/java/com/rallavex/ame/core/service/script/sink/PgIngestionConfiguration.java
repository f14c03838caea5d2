/*
 * Holds ingestion settings read from properties and hands out channel numbers for stored ingestion
 * messages. At startup init reads the channel count from a local cache, resolves the grammar type
 * name to an enum, and fills a list 0..n-1. getChannelId then cycles through that list under a
 * lock, and updateChannel copies the same list into a Redis set for each task. The list is fixed
 * at init, so later changes to the cached channel count do not change which channels are handed
 * out.
 */
package com.rallavex.ame.core.service.script.sink;

import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.core.service.cache.CacheRedisManager;
import com.rallavex.ame.core.service.cache.ChannelCntLocalCache;
import com.rallavex.ame.core.service.cache.IngestionTaskNameLocalCache;
import com.rallavex.ame.core.service.model.script.SqlGrammarTypeEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * pg入湖配置类
 * */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 50)
public class PgIngestionConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(PgIngestionConfiguration.class);

    @Value("${ingestion.sqlGrammarType:HIVE}")
    private String sqlGrammarType;

    @Value("${ingestion.datasourceName:rallavex}")
    private String datasourceName;

    /**
     * Defaults to close; PgScriptSink treats the switch as on only when the value equals open,
     * ignoring case.
     */
    @Value("${ingestion.task.schemaSwitch:close}")
    private String schemaSwitch;

    private SqlGrammarTypeEnum sqlGrammarTypeEnum;
    @Resource
    private CacheRedisManager cacheRedisManager;

    @Resource
    private ChannelCntLocalCache channelCntLocalCache;

    @Resource
    private IngestionTaskNameLocalCache ingestionTaskNameLocalCache;

    // 通道编号列表，轮询分配
    private List<Integer> channelList = new ArrayList<>();
    private Integer channelSize;
    // 最大通道数
    private Integer channelCnt;

    private int index = 0;


    /**
     * This is the only place channelList and channelSize are filled, so it must run before
     * getChannelId. Example: a channel count of 4 gives the list [0, 1, 2, 3] and channelSize 4.
     */
    @PostConstruct
    public void init() {
        this.channelCnt = getChannelCnt();
        this.sqlGrammarTypeEnum = SqlGrammarTypeEnum.getByName(sqlGrammarType);
        for (int i = 0; i < channelCnt; i++) {
            channelList.add(i);
        }
        this.channelSize = channelList.size();
    }

    /**
     * Blank task names are ignored. The Redis set is rebuilt only when it is missing or its size
     * differs from the local list; e.g. a set of 2 ids against a local list of 3 is deleted and
     * refilled with 0, 1, 2. A set of the same size is left alone even if its members differ.
     */
    public void updateChannel(String taskName) {
        if (StringUtils.isBlank(taskName)) {
            return;
        }
        String channelRedisKey = "BIGMETA_INGESTION_" + taskName + "_ALL_CHANNEL";
        Set<Integer> redisChannels = cacheRedisManager.getSetValue(channelRedisKey, Integer.class);
        LoggerUtil.info(LOGGER, "get from redis, channelRedisKey:{}, redisChannels:{}", channelRedisKey, redisChannels);
        if (Objects.isNull(redisChannels) || redisChannels.size() != channelList.size()) {
            cacheRedisManager.delete(channelRedisKey);
            for (Integer channelId : channelList) {
                cacheRedisManager.addSetValue(channelRedisKey, channelId);
                LoggerUtil.info(LOGGER, "set channel to redis, channelRedisKey:{}, channelId:{}", channelRedisKey, channelId);
            }
        }
    }

    /**
     * Round-robin over channelList: with 3 channels, successive calls return 0, 1, 2, 0.
     * synchronized keeps the shared index consistent when several callers ask at once.
     */
    public synchronized Integer getChannelId() {
        Integer channelId = channelList.get(index);
        index++;
        if (index == channelSize) {
            index = 0;
        }
        return channelId;
    }

    /**
     * Normal and retry ingestion task names are read from the local cache under two fixed keys.
     */
    public String getIngestionTaskName() {
        return ingestionTaskNameLocalCache.getCache("common_global");
    }

    public Integer getChannelCnt() {
        return channelCntLocalCache.getCache("channelCnt");
    }

    public String getRetryIngestionTaskName() {
        return ingestionTaskNameLocalCache.getCache("common_retry");
    }

    public String getDatasourceName() {
        return datasourceName;
    }

    public String getSchemaSwitch() {
        return schemaSwitch;
    }

    public SqlGrammarTypeEnum getSqlGrammarTypeEnum() {
        return sqlGrammarTypeEnum;
    }
}
