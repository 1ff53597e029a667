/*
 * Registers a send-message hook on each DefaultMQProducer bean and a consume-message hook on each
 * DefaultMQPushConsumer bean after Spring injects them. Each nested configuration loads only when
 * its RocketMQ client class is on the classpath.
 */
package com.garridor.config;

import com.garridor.interceptor.RocketMqConsumerHook;
import com.garridor.interceptor.RocketMqProducerHook;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Configuration;

/**
 * @Description: RocketMQ配置类
 *
 */
@Configuration
public class RocketMQConfig {

    /**
     * Shared by both nested classes to log when hook registration finishes.
     */
    private static final Logger log = LoggerFactory.getLogger(RocketMQConfig.class);

    /**
     * RocketMQ 生产者配置
     *
     */
    @Configuration
    @ConditionalOnClass(DefaultMQProducer.class)
    public static class Producer {
        /**
         * Spring fills this with the producer beans before registerHooks runs.
         */
        @Resource
        private List<DefaultMQProducer> producerList;

        /**
         * Runs after injection, so the list is already populated when hooks are attached.
         */
        @PostConstruct
        public void registerHooks(){
            // Each producer gets its own new hook instance, registered on its internal
            // implementation object.
            producerList.forEach(x-> x.getDefaultMQProducerImpl().registerSendMessageHook( new RocketMqProducerHook()));

            log.info("RocketMQConfig producer hook completed");
        }
    }

    /**
     * RocketMQ 消费者配置
     *
     */
    @Configuration
    @ConditionalOnClass(DefaultMQPushConsumer.class)
    public static class Consumer {
        @Resource
        private List<DefaultMQPushConsumer> consumerList;

        @PostConstruct
        public void registerHooks() {
            // Same pattern for push consumers: each gets its own new hook instance.
            consumerList.forEach(x-> x.getDefaultMQPushConsumerImpl().registerConsumeMessageHook(new RocketMqConsumerHook()));

            log.info("RocketMQConfig consumer hook completed");
        }
    }
}
