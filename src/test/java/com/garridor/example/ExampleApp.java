/*
 * Starts a RocketMQ name server and broker inside the Spring context and wires a producer and a
 * push consumer to them, alongside the Dubbo and web setup the tests drive. Each RocketMQ bean
 * takes the one before it as a factory argument, so Spring builds them in the order name server,
 * broker, then clients, and calls their shutdown methods in reverse. The consumer logs each
 * received body, and the tests match that line to check that a trace ID crossed the broker.
 */
package com.garridor.example;

import com.garridor.trace.task.TraceIdTaskDecorator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.task.TaskDecorator;

/**
 * The host's part: a Spring Boot web app with Dubbo, and a RocketMQ name server and broker in this
 * JVM on 127.0.0.1.
 */
@SpringBootApplication
@EnableDubbo
public class ExampleApp {
    private static final Logger log = LoggerFactory.getLogger(ExampleApp.class);

    /**
     * Topic name shared by the broker's topic config, the consumer subscription and the sends in
     * HelloServiceImpl.
     */
    public static final String TOPIC = "hello";

    static {
        // These are set in a static block so they are in place before SpringApplication.run loads
        // any RocketMQ class. Routing the client's logging through SLF4J puts its lines in the
        // same captured output as the app's.
        System.setProperty("rocketmq.client.logUseSlf4j", "true");
        // without it the in-process name server registers no topic routes
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, String.valueOf(MQVersion.CURRENT_VERSION));
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApp.class, args);
    }

    /**
     * Spring Boot applies a single TaskDecorator bean to its auto-configured
     * applicationTaskExecutor, which HelloController injects; that is how the async task logs the
     * request's trace ID.
     */
    @Bean
    public TaskDecorator traceIdTaskDecorator() {
        return new TraceIdTaskDecorator();
    }

    @Bean(destroyMethod = "shutdown")
    public NamesrvController namesrv(@Value("${example.namesrv-port}") int port) throws Exception {
        // A fresh temporary directory on each run, so config files from earlier runs are never
        // reused.
        String dir = Files.createTempDirectory("namesrv").toString();
        NamesrvConfig config = new NamesrvConfig();
        config.setKvConfigPath(dir + "/kvConfig.json");
        config.setConfigStorePath(dir + "/namesrv.properties");
        NettyServerConfig server = new NettyServerConfig();
        server.setListenPort(port);
        NamesrvController namesrv = new NamesrvController(config, server);
        // initialize must run before start; the bean's destroyMethod calls shutdown when the
        // context closes.
        namesrv.initialize();
        namesrv.start();
        return namesrv;
    }

    @Bean(destroyMethod = "shutdown")
    public BrokerController broker(NamesrvController namesrv, @Value("${example.broker-port}") int port) throws Exception {
        BrokerConfig config = new BrokerConfig();
        // Registers with the in-process name server built above; taking namesrv as a parameter
        // also makes Spring start it first.
        config.setNamesrvAddr("127.0.0.1:" + namesrv.getNettyServerConfig().getListenPort());
        config.setBrokerIP1("127.0.0.1");
        NettyServerConfig server = new NettyServerConfig();
        // the broker also listens on port - 2
        server.setListenPort(port);
        MessageStoreConfig store = new MessageStoreConfig();
        store.setStorePathRootDir(Files.createTempDirectory("broker").toString());
        store.setStorePathCommitLog(store.getStorePathRootDir() + "/commitlog");
        // Commit log files of 4 MiB, far below RocketMQ's 1 GiB default, keep the temporary store
        // small.
        store.setMappedFileSizeCommitLog(4 * 1024 * 1024);
        // Each consume-queue file holds 6000 entries of 20 bytes each.
        store.setMappedFileSizeConsumeQueue(6000 * 20);
        // With port 10911 the broker uses 10911, 10909 for its second listener and 10912 for HA,
        // so port - 2, port and port + 1 must all be free.
        store.setHaListenPort(port + 1);
        BrokerController broker = new BrokerController(config, server, new NettyClientConfig(), store);
        broker.initialize();
        // Creates the topic up front with one read queue, one write queue and permission 6, which
        // is read (4) plus write (2).
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(TOPIC, 1, 1, 6));
        broker.start();
        return broker;
    }

    @Bean(initMethod = "start", destroyMethod = "shutdown")
    public DefaultMQProducer producer(BrokerController broker) {
        DefaultMQProducer producer = new DefaultMQProducer("example-producer");
        // Uses the same name server address as the broker; the broker parameter also makes Spring
        // create the producer only after the broker has started.
        producer.setNamesrvAddr(broker.getBrokerConfig().getNamesrvAddr());
        return producer;
    }

    @Bean(initMethod = "start", destroyMethod = "shutdown")
    public DefaultMQPushConsumer consumer(BrokerController broker) throws Exception {
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("example-consumer");
        consumer.setNamesrvAddr(broker.getBrokerConfig().getNamesrvAddr());
        // Polls the name server every second instead of RocketMQ's 30-second default, so the topic
        // route is found well inside the ten seconds the tests wait for the received line.
        consumer.setPollNameServerInterval(1000);
        consumer.subscribe(TOPIC, "*");
        consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
            // Each body is logged as "received NAME", the line rocketMqMessageCarriesTraceId
            // reads; returning CONSUME_SUCCESS acknowledges the batch so it is not redelivered.
            msgs.forEach(msg -> log.info("received {}", new String(msg.getBody(), StandardCharsets.UTF_8)));
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        return consumer;
    }
}
