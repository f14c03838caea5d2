/*
 * Declares an empty interface with no methods or constants.
 */
package com.rallavex.ame.core.connector.file.batch.ingestion;

public interface IngestionService {
}
