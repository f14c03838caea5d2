package com.rallavex.ame.common.util.enums;

/**
 * The cache type enum.
 *
 */
public enum CacheTypeEnum {

  REDIS,

  /**
   * The semicolon on its own line lets new constants go above it unchanged.
   */
  ;

}
