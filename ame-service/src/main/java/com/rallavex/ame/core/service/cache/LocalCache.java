/*
 * Base class for string-keyed caches held in memory: a Guava LoadingCache holds at most 100
 * entries and calls the subclass's fetchData for both the first load and later refreshes. Callers
 * use only getCache; subclasses supply only fetchData.
 */
package com.rallavex.ame.core.service.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地缓存抽象类
 */
public abstract class LocalCache<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCache.class);
    private static final int MAX_CACHE_SIZE = 100;
    private static final int REFRESH_INTERVAL_MINUTES = 10;

    // 使用LoadingCache 缓存加载器
    private final LoadingCache<String, T> cache = CacheBuilder.newBuilder()
        .maximumSize(MAX_CACHE_SIZE)
        .refreshAfterWrite(REFRESH_INTERVAL_MINUTES, TimeUnit.MINUTES)
        .build(new CacheLoader<String, T>() {
            @Override
            public T load(String key) throws Exception {
                return fetchData(key);
            }

            @Override
            public ListenableFuture<T> reload(String key, T oldValue) throws Exception {
                // The refresh calls fetchData at once on the reading thread and wraps the result
                // in a completed future, so a stale read waits for the new value; if fetchData
                // throws here, Guava keeps the old value.
                return Futures.immediateFuture(fetchData(key));
            }
        });

    // 具体的查询逻辑，由子类实现
    abstract T fetchData(String key);

    /**
     * Null is returned only for ExecutionException; unchecked exceptions from fetchData reach the
     * caller wrapped by Guava, and Guava rejects a null result from fetchData with an exception
     * instead of caching it.
     */
    public T getCache(String key) {
        try {
            return cache.get(key);
        } catch (ExecutionException e) {
            return null;
        }
    }
}
