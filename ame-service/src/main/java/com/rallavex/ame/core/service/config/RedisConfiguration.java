/*
 * Defines the RedisTemplate bean for the service, bound to the connection factory that Spring
 * supplies.
 */
package com.rallavex.ame.core.service.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * redis key 按字符串写入，BigMeta 等按名称读取（如 BIGMETA_INGESTION_xxx_ALL_CHANNEL、db_global_variable）
 */
@Configuration
public class RedisConfiguration {

    @Bean
    public RedisTemplate<Object, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<Object, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        // Only the key serializer is replaced, so keys are stored as plain UTF-8 strings that
        // other readers can look up by name. Values keep the template's default JDK serialization.
        redisTemplate.setKeySerializer(RedisSerializer.string());
        return redisTemplate;
    }
}
