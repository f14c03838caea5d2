/*
 * Declares the Spring Cloud Stream output channel named outputFile, which FileMessagePublisher
 * binds.
 */
package com.rallavex.ame.core.service.message;

import org.springframework.cloud.stream.annotation.Output;
import org.springframework.messaging.SubscribableChannel;

public interface FileMessageSource {

    String OUTPUT_FILE = "outputFile";

    @Output(OUTPUT_FILE)
    SubscribableChannel outputFile();
}
