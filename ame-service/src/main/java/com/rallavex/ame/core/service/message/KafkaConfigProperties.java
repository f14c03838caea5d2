/*
 * Holds the Kafka broker, topic and producer settings, injected from configuration when the bean
 * is created. The DML and DDL topic values are comma-separated lists. BigMetaFileProducer splits
 * them once and then rotates through them. The dag value is a single topic, used both for sending
 * DAG events and for TaskDagConsumer's listener.
 */
package com.rallavex.ame.core.service.message;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * @Description Kafka配置类
 */
@Component
public class KafkaConfigProperties {

    /**
     * None of these placeholders has a default, so each key must be present in configuration or
     * the placeholder cannot be resolved when the bean is created.
     */
    @Value("${kafka.brokers}")
    private String brokers;

    /**
     * DML事件的topic,多个topic以","隔开
     */
    @Value("${kafka.topics.dml}")
    private String dmlTopics;

    /**
     * DDL事件的topic,多个topic以","隔开
     */
    @Value("${kafka.topics.ddl}")
    private String ddlTopics;

    /**
     * AME内部DAG状态同步topic
     */
    @Value("${kafka.topics.dag}")
    private String dagTopic;

    /**
     * Kept as strings; the key names mirror the Kafka producer settings acks and max.request.size.
     */
    @Value("${kafka.producer-properties.acks}")
    private String acks;

    @Value("${kafka.producer-properties.max.request.size}")
    private String maxSize;

    public String getAcks() {
        return acks;
    }

    public void setAcks(String acks) {
        this.acks = acks;
    }

    public String getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(String maxSize) {
        this.maxSize = maxSize;
    }

    public String getBrokers() {
        return brokers;
    }

    public void setBrokers(String brokers) {
        this.brokers = brokers;
    }

    public String getDmlTopics() {
        return dmlTopics;
    }

    public void setDmlTopics(String dmlTopics) {
        this.dmlTopics = dmlTopics;
    }

    public String getDdlTopics() {
        return ddlTopics;
    }

    public void setDdlTopics(String ddlTopics) {
        this.ddlTopics = ddlTopics;
    }

    public String getDagTopic() {
        return dagTopic;
    }

    public void setDagTopic(String dagTopic) {
        this.dagTopic = dagTopic;
    }
}
