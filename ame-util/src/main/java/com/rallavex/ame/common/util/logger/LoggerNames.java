/*
 * Logger names, each of which selects a distinct SLF4J logger when passed to
 * LoggerFactory.getLogger. LoggerUtil binds two of them to its detail and SLS loggers, so logging
 * configuration can route those outputs by these exact strings.
 */
package com.rallavex.ame.common.util.logger;

/**
 * Extending LoggerConstants lets subclasses such as LoggerUtil use both the logger names and the
 * delimiter constants unqualified.
 */
public class LoggerNames extends LoggerConstants {
    public static final String AME_INTERCEPTOR_DIGEST = "AME-INTERCEPTOR-DIGEST";
    public static final String AME_SAL_DIGEST = "AME-SAL-DIGEST";
    public static final String AME_SAL_PARAM_DIGEST = "AME-SAL-PARAM-DIGEST";
    public static final String AME_SERVICE_DIGEST = "AME-SERVICE-DIGEST";
    public static final String AME_SERVICE_PARAM_DIGEST = "AME-SERVICE-PARAM-DIGEST";
    public static final String AME_DAL_DIGEST = "AME-DAL-DIGEST";
    public static final String AME_EVENT_DIGEST = "AME-EVENT-DIGEST";
    /**
     * Name of the logger that LoggerUtil.bizInfo writes to.
     */
    public static final String AME_SERVICE_DETAIL = "AME-SERVICE-DETAIL";
    /**
     * Name of the logger that LoggerUtil.slsDetail writes to, one bracketed-header line per call.
     */
    public static final String AME_SERVICE_SLS_DETAIL = "AME-SERVICE-SLS-DETAIL";
    public static final String AME_SERVICE_CACHE_DETAIL = "AME-SERVICE-CACHE-DETAIL";
    public static final String AME_SERVICE_CONNECTOR_DETAIL = "AME-SERVICE-CONNECTOR-DETAIL";
    public static final String AME_SERVICE_DATASET_DETAIL = "AME-SERVICE-DATASET-DETAIL";
    public static final String AME_SERVICE_MESSAGE_PUBLISH_DETAIL = "AME-SERVICE-MESSAGE-PUBLISH-DETAIL";
    public static final String AME_SERVICE_SCHEDULE_DETAIL = "AME-SERVICE-SCHEDULE-DETAIL";
    public static final String AME_SERVICE_SCRIPT_CHECKEVARIATE = "AME-SERVICE-SCRIPT-CHECKEVARIATE";
    public static final String AME_SERVICE_USE_CHECK = "AME-SERVICE-USE-CHECK";
    public static final String AME_SERVICE_VARIATE = "AME-SERVICE-VARIATE";
    public static final String AME_SERVICE_MESSAGE_PUBLISH_SUCCESS = "AME-SERVICE-MESSAGE-PUBLISH-SUCCESS";

    public LoggerNames() {
    }
}
