/*
 * Wraps a Spring RedisTemplate with plain value, Redis set, counter, expiry, existence and delete
 * operations on string keys. set, addSetValue, setWithExpire, both get methods, getSetValue,
 * expire and delete catch any Throwable, log it to the cache detail logger and return null or
 * false, so a Redis failure looks like a miss to the caller. decr, incr and hasKey have no such
 * guard, so their errors reach the caller. Values pass through whatever serializers the injected
 * template uses.
 */
package com.rallavex.ame.core.service.cache;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * redis 缓存管理
 */
@Service
public class CacheRedisManager {
    private static final Logger CACHE_DETAIL_LOGGER = LoggerFactory.getLogger("AME-SERVICE-CACHE-DETAIL");

    private String className = CacheRedisManager.class.getSimpleName();
    @Autowired
    private RedisTemplate redisTemplate;

    private long elapseTime(long start) {
        return System.currentTimeMillis() - start;
    }

    public void set(final String key, final Object value) {
        try {
            redisTemplate.opsForValue().set(key, value);
        } catch (Throwable e) {
            CACHE_DETAIL_LOGGER.error("redis set error;key:{},value:{}", key, value, e);
        }
    }

    public void addSetValue(final String key, final Object value) {
        try {
            redisTemplate.opsForSet().add(key, value);
        } catch (Throwable e) {
            CACHE_DETAIL_LOGGER.error("redis add set error;key:{},value:{}", key, value, e);
        }

    }

    public void setWithExpire(final String key, final Object value, final long timeout, final TimeUnit unit) {
        try {
            redisTemplate.opsForValue().set(key, value, timeout, unit);
        } catch (Throwable e) {
            CACHE_DETAIL_LOGGER.error("redis setWithExpire error;key:{}", key, e);
        }

    }

    /**
     * The value is cast to String inside the try, so a stored non-String value throws
     * ClassCastException, which is logged and turns into a null return.
     */
    public String get(final String key) {
        String result = null;
        try {
            result = (String) redisTemplate.opsForValue().get(key);
        } catch (Throwable e) {
            CACHE_DETAIL_LOGGER.error("redis get error;key:{}", key, e);
        }
        return result;

    }

    /**
     * clazz is never used for conversion and the cast is unchecked, so a value of another type is
     * returned as it is and fails only where the caller assigns it.
     */
    public <T> T get(final String key, Class<T> clazz) {
        T result = null;
        try {
            result = (T) redisTemplate.opsForValue().get(key);
        } catch (Throwable e) {
            CACHE_DETAIL_LOGGER.error("redis get error;key:{}", key, e);
        }

        return result;
    }

    public <T> Set<T> getSetValue(String key, Class<T> clazz) {
        Set<T> result = null;
        try {
            // Gives null, not an empty set, when the read throws.
            result = redisTemplate.opsForSet().members(key);
        } catch (Throwable e) {
            CACHE_DETAIL_LOGGER.error("redis get set value error;key:{}", key, e);
        }
        return result;
    }

    /**
     * Not guarded, so connection or type errors propagate; by Redis DECR rules a missing key
     * counts as 0, giving -1 here.
     */
    public Long decr(final String key) {
        return redisTemplate.opsForValue().decrement(key);
    }

    public Long decr(final String key, final long delta) {
        return redisTemplate.opsForValue().decrement(key, delta);
    }

    /**
     * Also unguarded; a missing key starts at 0, so the first incr returns 1 and incr(key, 5)
     * returns 5.
     */
    public Long incr(final String key) {
        return redisTemplate.opsForValue().increment(key);
    }

    public Long incr(final String key, final long delta) {
        return redisTemplate.opsForValue().increment(key, delta);
    }

    public boolean expire(final String key, final long timeout, TimeUnit unit) {
        Boolean expire = Boolean.FALSE;
        try {
            // Sets a time to live on an existing key; an exception leaves the default FALSE as the
            // result.
            expire = this.redisTemplate.expire(key, timeout, unit);
        } catch (Throwable e) {
            CACHE_DETAIL_LOGGER.error("redis expire error;", e);
        }
        return expire;
    }

    public boolean delete(String key) {
        boolean delete = false;
        try {
            Boolean isDelete = this.redisTemplate.delete(key);
            CACHE_DETAIL_LOGGER.info("redis delete isDelete:{};", isDelete);
            // Only an explicit TRUE from the template counts as deleted; null, FALSE or an
            // exception all give false.
            delete = Boolean.TRUE.equals(isDelete);
        } catch (Throwable e) {
            CACHE_DETAIL_LOGGER.error("redis delete error;key:{}", key, e);
        }
        return delete;
    }

    public boolean hasKey(String key) {
        return this.redisTemplate.hasKey(key);
    }
}
