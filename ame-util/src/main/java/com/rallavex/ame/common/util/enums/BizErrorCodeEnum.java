/*
 * Catalogue of business outcome codes, each pairing a numeric string code with a message, grouped
 * by the subsystem it reports on, such as metastore, Atlas, cache and schedule. It implements
 * AmeErrorCode so callers can handle it through that interface, and buildBizException turns any
 * constant into a BizException carrying the same code and message. Every code in this enum is
 * distinct, so a code identifies exactly one constant here.
 */
package com.rallavex.ame.common.util.enums;

import com.rallavex.metadata.common.error.exception.BizException;

public enum BizErrorCodeEnum implements AmeErrorCode {

  // common
  SUCCESS("200", "success"),
  /**
   * SUCCESS sits alongside the failures, so code "200" marks the non-error case; every other
   * constant describes a failure.
   */
  SYSTEM_FAILED("500", "system error"),

  // metaObject api
  GET_DATASOURCE_FAILED("201", "get datasource failed"),
  /**
   * The message is user-facing Chinese text asking the user to check the connection details,
   * unlike the English messages around it.
   */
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
  /**
   * The double underscore is part of the constant's name and must be kept as written wherever it
   * is referenced.
   */
  GET_DATA_SET_DETAIL_BY_GUIDS__FAILED("242", "get dataSetDetail by guids failed"),

  // metastore
  METASTORE_CREATE_DATA_CONNECTOR_FAILED("247", "call metastore create DataConnector failed "),
  METASTORE_CREATE_CATALOG_FAILED("248", "call metastore create Catalog failed "),
  METASTORE_UPDATE_DATA_CONNECTOR_FAILED("249", "call metastore update DataConnector failed "),
  METASTORE_GET_DATA_CONNECTOR_FAILED("250", "call metastore get DataConnector failed "),
  METASTORE_GET_METASTORE_FAILED("251", "call metastore get CetCatalog failed "),
  METASTORE_SAVE_DATABASE_FAILED("252", "call metastore save Database failed "),
  METASTORE_BATCH_SAVE_DATABASE_FAILED("253", "call metastore batch save Database failed "),
  METASTORE_DROP_DATABASE_FAILED("254", "call metastore drop Database failed "),
  METASTORE_GET_DATABASE_FAILED("255", "call metastore get Database failed "),
  METASTORE_LIST_DATABASE_FAILED("256", "call metastore list Database failed "),
  METASTORE_SAVE_TABLE_FAILED("257", "call metastore save Table failed "),
  METASTORE_BATCH_SAVE_TABLES_FAILED("258", "call metastore batch SaveTables failed "),
  METASTORE_DROP_TABLE_FAILED("259", "call metastore drop Table failed "),
  METASTORE_BATCH_DROP_TABLES_FAILED("260", "call metastore batch DropTables failed "),
  METASTORE_LIST_TABLES_FAILED("261", "call metastore list Tables failed "),
  METASTORE_LIST_TABLE_NAMES_FAILED("262", "call metastore list TableNames failed "),
  METASTORE_GET_TABLE_FAILED("263", "call metastore get Table failed "),
  METASTORE_UPDATE_TABLE_SNAPSHOT_FAILED("264", "call metastore update TableSnapshot failed "),
  METASTORE_SAVE_PARTITION_FAILED("265", "call metastore save Partition failed "),
  METASTORE_BATCH_SAVE_PARTITIONS_FAILED("266", "call metastore batch SavePartitions failed "),
  METASTORE_DROP_PARTITION_FAILED("267", "call metastore drop Partition failed "),
  METASTORE_BATCH_DROP_PARTITIONS_FAILED("268", "call metastore batch DropPartitions failed "),
  METASTORE_LIST_PARTITIONS_FAILED("269", "call metastore list Partitions failed "),
  METASTORE_LIST_PARTITION_NAMES_FAILED("270", "call metastore listPartitionNames failed "),
  METASTORE_SEARCH_TABLES_FAILED("271", "call metastore search Tables failed "),

  // aidos
  AIDOS_COLLECT_DATA_SOURCE_FAILED("280", "call aidos collect DataSource failed "),

  // cip
  CIP_GET_USER_BY_ID_FAILED("290", "call cip get User by id failed "),
  CIP_GET_AK_BY_CLOUD_ACCOUNT_FAILED("291", "call cip get Ak by CloudAccount failed "),

  // bcs
  BCS_FOREST_HTTP_UTI_DO_HTTP_REQUEST_FAILED("292", "call bcs ForestHttpUti.doHttpRequest failed "),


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
  /**
   * Codes 700 and up are generic API outcomes, not tied to a subsystem.
   */
  RESULT_EMPTY("701", "result is empty"),

  SAVE_FAILED("702", "save failed"),
  UPDATE_FAILED("703", "update failed"),
  DELETE_FAILED("704", "delete failed"),
  /**
   * The semicolon ends the constant list; the fields and methods below are shared by every
   * constant.
   */
  RENAME_FAILED("705", "rename failed");

  /**
   * Set only by the constructor and read through getCode; no setter exists.
   */
  private String code;

  private String message;


  /**
   * Builds a new BizException from the constant's code and message without throwing it, so the
   * caller must throw it; e.g. throw buildBizException(PARAM_ILLEGAL) raises code "700" with
   * "param illegal". A null argument fails with NullPointerException on getCode.
   */
  public static BizException buildBizException(BizErrorCodeEnum bizErrorCodeEnum) {
    return new BizException(bizErrorCodeEnum.getCode(),
        bizErrorCodeEnum.getMessage());
  }

  @Override
  public String getCode() {
    return code;
  }

  @Override
  public String getMessage() {
    return message;
  }

  /**
   * Enum constructors are implicitly private; each constant above supplies its code first, then
   * its message.
   */
  private BizErrorCodeEnum(String code, String message) {
    this.code = code;
    this.message = message;
  }

}
