/*
 * Declares a class whose only member is a static logger.
 */
package com.rallavex.ame.core.service.ingestion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaTaskMonitoring {

    private static final Logger LOGGER = LoggerFactory.getLogger(SchemaTaskMonitoring.class);
}
