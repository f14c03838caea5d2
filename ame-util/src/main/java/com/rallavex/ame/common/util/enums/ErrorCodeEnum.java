/*
 * A second code catalogue, close to BizErrorCodeEnum but with extract-facade codes and without
 * implementing AmeErrorCode. buildBizException converts a constant into a BizException with its
 * code and message. Codes here are not all distinct, so a code string does not always identify one
 * constant.
 */
package com.rallavex.ame.common.util.enums;

import com.rallavex.metadata.common.error.exception.BizException;

public enum ErrorCodeEnum {

  // common
  SUCCESS("200", "success"),
  SYSTEM_FAILED("500", "system error"),

  // metaObject api
  GET_DATASOURCE_FAILED("201", "get datasource failed"),
  VERIFY_DATASOURCE_FAILED("202", "请检查你的连接信息"),
  // datasource
  DATASOURCE_GUID_SEARCH_NAMESPACE_FAILED("203", "datasource guid search namespace failed"),
  DELETE_GUID_NAMESPACE_MAPPING_FAILED("204", "delete guid namespace mapping failed"),
  DELETE_GUID_SCHEDULE_MAPPING_FAILED("205", "delete guid schedule mapping failed"),
  // connector
  CONNECTOR_NOT_SUPPORTED("210", "Not supported by this connector"),


  // atlas
  ATLAS_SEARCH_FAILED("221", "atlas search entity failed"),
  ATLAS_CREATE_ENTITIES_FAILED("222", "create atlas entities failed"),
  ATLAS_UPDATE_ENTITIES_FAILED("223", "atlas update entities failed"),
  ATLAS_RENAME_ENTITIES_FAILED("224", "atlas rename entities failed"),
  ATLAS_DELETE_ENTITIES_FAILED("225", "atlas delete entities failed"),

  // dataset
  GET_DATA_SET_DETAIL_BY_GUID_FAILED("241", "get dataSetDetail by guid failed"),
  GET_DATA_SET_DETAIL_BY_GUIDS__FAILED("242", "get dataSetDetail by guids failed"),

  // extract facade
  EXTRACT_FACADE_SAVE_JOBS("251", "extract save jobs failed"),
  EXTRACT_FACADE_UPDATE_JOBS("252", "extract update jobs failed"),
  EXTRACT_FACADE_DELETE_JOBS("253", "extract delete jobs failed"),
  EXTRACT_DIRECTORY_FAILED("254", "extract Directory failed"),
  EXTRACT_TABLE_FAILED("255", "extract Table failed"),


  // cache
  CACHE_REDIS_MESSAGE_HANDLER_NOT_FOUND("300", "cache redis message handler not found"),
  CACHE_REDIS_MESSAGE_HANDLER_REGISTER_FAILED("301", "cache redis message handler register failed"),
  CACHE_REDIS_MESSAGE_HANDLER_PROCESS_FAILED("302", "cache redis message handler process failed"),


  // schedule
  SCHEDULE_DO_NOT_FOUND("310", "schedule dataObject is not found"),

  // namespace
  META_NAMESPACE_CREATE_FAILED("320", "metaNamespace create failed"),

  // common api
  PARAM_ILLEGAL("700", "param illegal"),
  RESULT_EMPTY("701", "result is empty"),

  SAVE_FAILED("702", "save failed"),
  UPDATE_FAILED("703", "update failed"),
  DELETE_FAILED("704", "delete failed"),
  RENAME_FAILED("705", "rename failed"),
  /**
   * Shares code "702" and message with SAVE_FAILED, so a BizException built from either carries
   * identical text and the two cannot be told apart by code.
   */
  INSERT_FAILED("702", "save failed"),
  /**
   * The lone semicolon after the trailing comma ends the constant list.
   */
  ;

  private String code;

  private String message;


  private ErrorCodeEnum(String code, String message) {
    this.code = code;
    this.message = message;
  }

  /**
   * Returns a new BizException and does not throw it; e.g. INSERT_FAILED yields code "702" with
   * "save failed".
   */
  public static BizException buildBizException(ErrorCodeEnum errorCode) {
    return new BizException(errorCode.getCode(), errorCode.getMessage());
  }

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
