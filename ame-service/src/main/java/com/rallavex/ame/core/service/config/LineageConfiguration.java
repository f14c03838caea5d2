/*
 * At bean initialization, copies six injected sql.parser settings into JVM system properties and
 * then sets up the SQL parser with a new LineageMetaFetcher. The properties are set before
 * initBigParser is called, and any Exception in either step is logged and swallowed, so the
 * application still starts when parser setup fails.
 */
package com.rallavex.ame.core.service.config;

import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.bigmeta.lineage.LineageMetaFetcher;
import com.rallavex.bigmeta.parse.AstUtils;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 血缘解析相关配置
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 100)
public class LineageConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger(LineageConfiguration.class);

    @Value("${sql.parser.bigMetaUrl}")
    private String bigMetaUrl;

    @Value("${sql.parser.redis_host}")
    private String redisHost;

    @Value("${sql.parser.redis_port}")
    private String redisPort;

    @Value("${sql.parser.redis_database}")
    private String redisDatabase;

    @Value("${sql.parser.redis_password}")
    private String redisPassword;

    @Value("${sql.parser.redis_key_timeout}")
    private String redisKeyTimeout;


    @PostConstruct
    public void init() {
        try {
            // The password and key timeout are left out of this log line.
            LoggerUtil.info(LOGGER, "LineageConfiguration init, bigMetaUrl:{}, redisHost:{}, redisPort:{}, redisDatabase:{}",
                bigMetaUrl, redisHost, redisPort, redisDatabase);
            System.setProperty("meta_fetcher_ip", bigMetaUrl);
            System.setProperty("redis_host", redisHost);
            System.setProperty("redis_port", redisPort);
            System.setProperty("redis_database", redisDatabase);
            System.setProperty("redis_password", redisPassword);
            System.setProperty("redis_key_timeout", redisKeyTimeout);

            // Comes after all six setProperty calls so the system properties are already in place
            // when the parser is set up.
            AstUtils.initBigParser(new LineageMetaFetcher());
        } catch (Exception e) {
            LoggerUtil.error(LOGGER, e, "LineageConfiguration init error");
        }
    }
}
