/*
 * Sends string messages to Kafka through KafkaTemplate, naming the destination topic in the
 * KafkaHeaders.TOPIC header. getTopic spreads DDL and DML traffic round-robin over the
 * comma-separated topic lists from KafkaConfigProperties. Each list is split on first use and
 * cached, and each has its own index. getTopic is synchronized, so concurrent callers share the
 * rotation without skipping or repeating a slot. sendDag targets the single dag topic that
 * TaskDagConsumer listens on.
 */
package com.rallavex.ame.core.service.message.producer;

import com.alibaba.fastjson.JSON;
import com.rallavex.ame.core.service.message.KafkaConfigProperties;
import com.rallavex.ame.core.service.model.message.DagEvent;
import com.rallavex.ame.core.service.model.message.FileMessageEvent;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.Message;
import org.springframework.stereotype.Component;

/**
 * @Description kafka消息生产者
 */
@Component
public class BigMetaFileProducer {

    @Autowired
    private KafkaConfigProperties configProperties;

    @Autowired
    private KafkaTemplate<String, String> template;

    /**
     * Filled lazily by getTopic and never refreshed, so later calls to the config setters do not
     * change the rotation.
     */
    private String[] dmlTopicList;

    private String[] ddlTopicList;

    /**
     * Index of the next topic to hand out; getTopic wraps it to 0 at the list length, keeping it
     * within the array bounds.
     */
    private int dmlIndex = 0;

    private int ddlIndex = 0;

    /**
     * 发送文件消息到指定topic
     *
     * @param fileMessageEvent
     * @param topic
     */
    public void send(FileMessageEvent fileMessageEvent, String topic) {
        // Callers must pass non-null content; FileMessagePublisher filters out null-content events
        // before calling this.
        Message<String> message = MessageBuilder.withPayload(fileMessageEvent.getContent())
                .setHeader("metadataEventType", fileMessageEvent.getMetadataEventType())
                .setHeader(KafkaHeaders.TOPIC, topic)
                .build();
        template.send(message);
    }

    /**
     * 发送消息到指定topic，不需要轮询
     *
     * @param content
     * @param topic
     */
    public void send(String content, String topic) {
        Message<String> message = MessageBuilder.withPayload(content)
                .setHeader(KafkaHeaders.TOPIC, topic)
                .build();
        template.send(message);
    }

    /**
     * 默认发送DML Topic
     *
     * @param content
     */
    public void send(String content) {
        // Every call advances the shared DML rotation, just as FileMessagePublisher's calls do.
        Message<String> message = MessageBuilder.withPayload(content)
                .setHeader(KafkaHeaders.TOPIC, getTopic(false))
                .build();
        template.send(message);
    }

    /**
     * 发送dag状态到kafka
     *
     * @param dagEvent
     */
    public void sendDag(DagEvent dagEvent) {
        Message<String> message = MessageBuilder.withPayload(JSON.toJSONString(dagEvent))
                .setHeader(KafkaHeaders.TOPIC, configProperties.getDagTopic())
                .build();
        template.send(message);
    }

    /**
     * 轮询获取topic
     *
     * @param isDdl
     * @return
     */
    public synchronized String getTopic(boolean isDdl) {
        if (isDdl) {
            if (Objects.isNull(ddlTopicList)) {
                // String.split keeps surrounding spaces and drops trailing empty strings, so
                // "a,b," gives ["a","b"] but "a, b" gives ["a"," b"].
                ddlTopicList = configProperties.getDdlTopics().split(",");
            }
            String topic = ddlTopicList[ddlIndex];
            ddlIndex++;
            // With three topics, the index runs 0, 1, 2 and then resets, giving a, b, c, a on
            // successive calls.
            if (ddlIndex == ddlTopicList.length) {
                ddlIndex = 0;
            }
            return topic;
        }
        if (Objects.isNull(dmlTopicList)) {
            dmlTopicList = configProperties.getDmlTopics().split(",");
        }
        String topic = dmlTopicList[dmlIndex];
        dmlIndex++;
        if (dmlIndex == dmlTopicList.length) {
            dmlIndex = 0;
        }
        return topic;
    }
}
