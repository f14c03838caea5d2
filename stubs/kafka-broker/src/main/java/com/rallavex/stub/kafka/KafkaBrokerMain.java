/*
 * Launcher for the real Kafka broker (org.apache.kafka:kafka_2.13 from Maven Central, with its ZooKeeper), started
 * through spring-kafka-test's EmbeddedKafkaBroker on localhost:9092 (system property kafka.port overrides it).
 * Program arguments, if any, are topics to create up front; other topics are created on first use.
 * Blocks until killed; a shutdown hook stops the broker and removes its data.
 */
package com.rallavex.stub.kafka;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

public final class KafkaBrokerMain {

    private KafkaBrokerMain() {
    }

    public static void main(String[] args) throws InterruptedException {
        if (System.getProperty("logback.configurationFile") == null) {
            System.setProperty("logback.configurationFile", "kafka-broker-logback.xml");
        }
        int port = Integer.getInteger("kafka.port", 9092);
        // Controlled shutdown is off here, unlike a standalone Kafka broker, where it defaults on.
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, 1, args).kafkaPorts(port);
        broker.afterPropertiesSet();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy, "kafka-broker-shutdown"));
        System.out.println("Kafka broker listening on " + broker.getBrokersAsString());
        Thread.currentThread().join();
    }
}
