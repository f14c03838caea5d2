/*
 * Supplies a Spring-managed task executor bean with eight core threads and a shared thread name
 * prefix taken from CommonConstants.
 */
package com.rallavex.ame.core.connector.file.conf;

import com.rallavex.ame.common.util.constants.CommonConstants;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class Conf {

    private static final int POOL_SIZE = 8;

    /**
     * 目录监听补偿任务线程池
     */
    @Bean
    public ThreadPoolTaskExecutor threadPoolTaskExecutor() {
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        // Only the core size is set, so the maximum size and queue capacity keep
        // ThreadPoolTaskExecutor's defaults.
        threadPoolTaskExecutor.setCorePoolSize(POOL_SIZE);
        threadPoolTaskExecutor.setThreadNamePrefix(CommonConstants.THREAD_POOL_TASK_EXECUTOR);
        return threadPoolTaskExecutor;
    }
}
