/*
 * Names the Redis channels for scheduled-job create, update and delete events, and resolves one
 * from its name-style code through a map filled once at class load.
 */
package com.rallavex.ame.common.util.enums;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public enum CacheRedisMessageChannelEnum {

  SCHEDULE_JOB_CREATE("001", "SCHEDULE_JOB_CREATE", "定时任务创建"),
  SCHEDULE_JOB_UPDATE("002", "SCHEDULE_JOB_UPDATE", "定时任务更新"),
  SCHEDULE_JOB_DELETE("003", "SCHEDULE_JOB_DELETE", "定时任务删除");

  private String value;
  private String code;
  private String description;

  private static final Map<String, CacheRedisMessageChannelEnum> MAP = new HashMap<>(16);

  static {
    Arrays.stream(values()).forEach(e -> {
      MAP.put(e.getCode(), e);
    });
  }

  /**
   * Argument order is value, code, description, so "001" is the value and "SCHEDULE_JOB_CREATE"
   * the code.
   */
  CacheRedisMessageChannelEnum(String value, String code, String description) {
    this.value = value;
    this.code = code;
    this.description = description;
  }

  /**
   * Blank input returns null before the map is read; getByCode("SCHEDULE_JOB_UPDATE") returns
   * SCHEDULE_JOB_UPDATE, while getByCode("002") returns null because values are not keys.
   */
  public static CacheRedisMessageChannelEnum getByCode(String code) {
    if (StringUtils.isBlank(code)) {
      return null;
    }
    return MAP.get(code);
  }

  public String getValue() {
    return value;
  }

  public String getCode() {
    return code;
  }

  public String getDescription() {
    return description;
  }
}
