/*
 * Defines the fixed-size executor bean named DagThreadPool, which DagNodeStatusController injects
 * to run its background jobs off the request thread; @EnableAsync also turns on Spring's @Async
 * processing.
 */
package com.rallavex.ame.web.config;

import com.rallavex.ame.common.util.utils.NamedThreadFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * 线程池配置
 */
@SpringBootConfiguration
@EnableAsync
public class ThreadPoolConfig {
    private static final int PARALLEL_SIZE = 4;
    private static final int QUEUE_SIZE = 100;

    @Bean(name = "DagThreadPool")
    public ExecutorService getThreadPool() {
        // Core and maximum size are both 4, so the 100-second keep-alive never reclaims threads;
        // once 4 threads are busy and 100 tasks are queued, the default abort policy makes execute
        // throw RejectedExecutionException.
        return new ThreadPoolExecutor(PARALLEL_SIZE,
                PARALLEL_SIZE,
                100,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(QUEUE_SIZE),
                new NamedThreadFactory("ConsumeDbTask"));
    }
}
