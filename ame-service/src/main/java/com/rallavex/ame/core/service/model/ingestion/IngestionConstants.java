/*
 * Shared ingestion constants: the task scheduling platform identifiers, the stream names for
 * global and retry lineage tasks, and the value that marks a switch as open.
 */
package com.rallavex.ame.core.service.model.ingestion;

public class IngestionConstants {

    /**
     * Task调度平台 默认
     */
    public static final String TASK_PLATFORM_DEFAULT = "default";

    /**
     * Task调度平台 虚拟调度
     */
    public static final String TASK_PLATFORM_VIRTUAL = "virtual";

    /**
     * 全局血缘流任务名
     */
    public static final String COMMON_GLOBAL_LINEAGE_TASK_DS = "common_global";

    /**
     * 所有重试任务用这个流
     */
    public static final String COMMON_RETRY_LINEAGE_TASK_DS = "common_retry";

    /**
     * 开启
     */
    public static final String SWITCH_OPEN = "open";

}
