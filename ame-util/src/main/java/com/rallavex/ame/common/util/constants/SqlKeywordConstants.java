/*
 * Lowercase SQL and Hive keyword and punctuation tokens kept as strings; text must be lowercased
 * or compared ignoring case to match them.
 */
package com.rallavex.ame.common.util.constants;

/**
 * The constants of sql keywords.
 *
 */
public class SqlKeywordConstants {

  public static final String CREATE = "create";
  public static final String UPDATE = "update";
  public static final String ALTER = "alter";
  public static final String DROP = "drop";
  public static final String INSERT = "insert";
  public static final String USE = "use";
  public static final String SELECT = "select";
  public static final String WITH = "with";
  public static final String SET = "set";
  public static final String TEMPORARY = "temporary";
  public static final String ADD = "add";
  public static final String FUNCTION = "function";
  public static final String MACRO = "macro";
  public static final String EQUAL = "=";
  public static final String COLON = ":";
  /**
   * These two include the trailing colon, so one comparison matches a prefix such as the start of
   * "hivevar:name".
   */
  public static final String HIVE_VAR = "hivevar:";
  public static final String HIVE_CONF = "hiveconf:";

}
