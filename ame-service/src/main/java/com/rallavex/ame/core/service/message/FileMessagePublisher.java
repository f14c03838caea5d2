/*
 * Publishes file message events to Kafka through BigMetaFileProducer. The list overload picks a
 * topic for each event by rotating through the DDL or DML topic list, depending on the event's DDL
 * flag. It then hands the event to the single-event overload. That overload drops null events and
 * events with null content after logging them, sends the rest, and writes a detail log and a
 * success log. Exceptions raised while sending or logging are caught per event, so one failing
 * event does not stop the rest of a batch.
 */
package com.rallavex.ame.core.service.message;

import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.common.util.utils.JsonUtil;
import com.rallavex.ame.core.service.message.producer.BigMetaFileProducer;
import com.rallavex.ame.core.service.model.message.FileMessageEvent;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

@EnableBinding(value = FileMessageSource.class)
public class FileMessagePublisher {


    private static final Logger MESSAGE_PUBLISH_DETAIL =
            LoggerFactory.getLogger("AME-SERVICE-MESSAGE-PUBLISH-DETAIL");

    private static final Logger AME_SERVICE_MESSAGE_PUBLISH_LOG =
            LoggerFactory.getLogger("AME-SERVICE-MESSAGE-PUBLISH-SUCCESS");

    @Autowired
    private FileMessageSource fileMessageSource;

    @Autowired
    private BigMetaFileProducer bigMetaFileProducer;


    /**
     * A null or empty list does nothing. Each getTopic call moves the shared rotation forward, so
     * with topics a and b, three DML events go to a, b, a.
     */
    public void outputFile(List<FileMessageEvent> fileMessageEvents) {
        if (!CollectionUtils.isEmpty(fileMessageEvents)) {
            for (FileMessageEvent fileMessageEvent : fileMessageEvents) {
                String topic = bigMetaFileProducer.getTopic(fileMessageEvent.isDdl());
                this.outputFile(fileMessageEvent, topic);
            }
        }
    }

    public void outputFile(FileMessageEvent fileMessageEvent, String topic) {
        // The catch below also covers JsonUtil and logging calls, so nothing thrown here reaches
        // the caller.
        try {
            if (fileMessageEvent == null) {
                LoggerUtil.info(MESSAGE_PUBLISH_DETAIL,
                        "FileMessagePublisher.outputFile topic is {} , "
                                + "metadataEventMessage is null , ignore the " + "metadataEventMessage ",
                        "outputFile");
                return;
            } else if (fileMessageEvent.getContent() == null) {
                LoggerUtil.warn(MESSAGE_PUBLISH_DETAIL,
                        " content is null , ignore the message,topic: {} ,  metadataEventMessage : {} ",
                        "outputFile", JsonUtil.toJsonString(fileMessageEvent));
                return;
            }

            // This message feeds only the two log lines below; BigMetaFileProducer.send builds its
            // own message from the event, with the topic header added.
            Message<String> metadataEventMessage =
                    MessageBuilder.withPayload(fileMessageEvent.getContent())
                            .setHeader("metadataEventType", fileMessageEvent.getMetadataEventType()).build();
            System.out.println("");
            // Exceptions thrown synchronously by the send land in the catch block below, and the
            // success logs are skipped.
            bigMetaFileProducer.send(fileMessageEvent, topic);
            boolean result = true;
            LoggerUtil.info(MESSAGE_PUBLISH_DETAIL,
                    "FileMessagePublisher.outputFile topic is {} , result is {} ," + " metadataEventMessage is {} ,",
                    topic, result, JsonUtil.toJsonString(metadataEventMessage));

            LoggerUtil.info(AME_SERVICE_MESSAGE_PUBLISH_LOG,
                    "  topic: {} ,filename : {}, result:{} , metadataEventMessage : {} , ", topic,
                    fileMessageEvent.getFileName(), result, JsonUtil.toJsonString(metadataEventMessage));
        } catch (Exception e) {
            LoggerUtil.error(MESSAGE_PUBLISH_DETAIL, e,
                    "FileMessagePublisher.outputFile topic is {} , send the metadataEventMessage occur error ," +
                            " fileMessageEvent is {} ", "outputFile", JsonUtil.toJsonString(fileMessageEvent));
        }
    }



}
