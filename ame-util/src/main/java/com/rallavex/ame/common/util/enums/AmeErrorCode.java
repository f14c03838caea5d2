package com.rallavex.ame.common.util.enums;

/**
 * Error Code interface
 *
 */
public interface AmeErrorCode {

  /**
   * Codes are strings, so they may keep leading zeros or hold letters.
   */
  String getCode();

  String getMessage();


}
