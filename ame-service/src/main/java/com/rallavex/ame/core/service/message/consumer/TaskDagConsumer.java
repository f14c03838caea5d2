/*
 * Consumes DAG events from the internal dag topic. It parses each JSON payload into a DagEvent,
 * runs it through DagConsumeTask, and only then acknowledges the record manually.
 */
package com.rallavex.ame.core.service.message.consumer;

import com.alibaba.fastjson.JSON;
import com.rallavex.ame.core.service.model.message.DagEvent;
import com.rallavex.ame.core.service.script.DagConsumeTask;

import javax.annotation.Resource;

import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Component;

/**
 * AME内部DAG执行topic消费
 */
@Component
public class TaskDagConsumer {

    @Resource
    private DagConsumeTask dagConsumeTask;

    @KafkaListener(topics = "${kafka.topics.dag}", containerFactory = "kafkaListenerContainerFactory")
    public void listen(@Payload String content,
                       @Header("kafka_receivedPartitionId") int partition, Acknowledgment ack) {
        // If parsing or processTask throws, acknowledge below is never reached, so the record is
        // not committed by this method.
        DagEvent dagEvent = JSON.parseObject(content, DagEvent.class);
        //业务执行
        dagConsumeTask.processTask(dagEvent);

        // 手动提交ack
        ack.acknowledge();
    }

}
