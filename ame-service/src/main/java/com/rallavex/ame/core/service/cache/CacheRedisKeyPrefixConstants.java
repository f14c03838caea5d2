package com.rallavex.ame.core.service.cache;

/**
 * redis key prefix constants
 */
public class CacheRedisKeyPrefixConstants {

    /**
     * colon
     */
    public static final String COLON = ":";

    /**
     * system
     */
    private static final String SYSTEM = "ame" + COLON;

    /**
     * lock
     */
    private static final String LOCK = "lock" + COLON;


    /**
     * blockingQueue
     */
    private static final String BLOCKING_QUEUE = "blockingQueue" + COLON;

    /**
     * schedule
     */
    public static final String SCHEDULE = "schedule" + COLON;

    /**
     * initial for bean
     */
    public static final String INITIALIZING_BEAN = "ame:initializingBean";

    /**
     * facade
     */
    private static final String FACADE = "facade" + COLON;

    /**
     * lock schedule prefix
     */
    public static final String LOCK_SCHEDULE_DATASOURCE_PREFIX = SYSTEM + LOCK + SCHEDULE + "datasourceId"
            + COLON;
}
