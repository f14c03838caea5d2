/*
 * Shared string and numeric constants for naming, time conversion, message fields, variable files
 * and database-name extraction; it holds no state or logic.
 */
package com.rallavex.ame.common.util.constants;

public class CommonConstants {

  public static final String SYSTEM_NAME = "ame";

  public static final String OPERATOR_NAME = "system";

  public static final String TNT_INST_ID = "default";

  public static final String DB_SPLIT_KEY = "00";

  public static final String DATASOURCE_RELATION = "Rallavex_";

  public static final String DATASOURCE_KYLIN_HIVE = "kylin_hive_";

  public static final String THREAD_POOL_TASK_EXECUTOR = "-threadPoolTaskExecutor-";

  public static final String SCHEDULE_TASK_EXECUTOR = "-scheduleTaskExecutor-";

  public static final String CONNECTOR_TASK_EXECUTOR = "-connectorTaskExecutor-";

  /**
   * Equals 24 times ONE_HOUR_SECONDS; the three time constants are counts of seconds, not
   * milliseconds.
   */
  public static final long ONE_DAY_SECONDS = 86400L;

  public static final long ONE_HOUR_SECONDS = 3600L;

  public static final long ONE_MINUTE_SECONDS = 60L;

  /**
   * Milliseconds per second, so seconds times this gives milliseconds, e.g. ONE_MINUTE_SECONDS *
   * MILLISECONDS is 60000.
   */
  public static final long MILLISECONDS = 1000;

  public static final String MESSAGE_SCHEMA_SQLSCRIPT_KEY = "sqlScript";

  public static final String MESSAGE_SCHEMA_CONTEXTDB_KEY = "contextDb";

  public static final String MESSAGE_SCHEMA_BIZTIME_KEY = "bizTime";

  public static final String MESSAGE_SCHEMA_TRACEID_KEY = "traceId";

  public static final String MESSAGE_SCHEMA_DESCRIBE_KEY = "describe";

  public static final String VARIABLE_DATABASE_KEY = "${database}";

  public static final String DB_GLOBAL_VARIABLE_KEY = "db_global_variable";

  public static final String DB_DATE_VARIABLE_KEY = "db_date_variable";

  public static final String GLOBAL_VARIABLE_FILENAME = "global_variable.conf";

  public static final String VARIABLE_FILENAME_POSTFIX = "variable.conf";

  public static final String DATE_VARIABLE_FILENAME = "date_variable.conf";

  /**
   * The lookarounds keep the '#' and the dot out of the match, so "#db.t" yields "db"; the greedy
   * middle group runs to the last dot, so "#db.t.x" yields "db.t".
   */
  public static final String EXTRACT_DATABASE_NAME_REGEX = "(?<=#+)(.*)(?=\\.)";

}
