/*
 * Runs on a Dubbo provider thread; its log line and the message it sends are where the tests look
 * for the caller's trace ID. A blank name throws, which drives the consumer error-path test.
 */
package com.garridor.example;

import com.garridor.common.util.result.Result;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboService;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provider: logs, sends the name to RocketMQ and returns the greeting; a blank name is a mistake.
 */
@DubboService
public class HelloServiceImpl implements HelloService {
    private static final Logger log = LoggerFactory.getLogger(HelloServiceImpl.class);

    @Autowired
    private DefaultMQProducer producer;

    @Override
    public Result<String> hello(String name) {
        // Logged before the blank check, so even a failing call leaves a provider line.
        log.info("provider hello {}", name);
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("name is blank");
        }
        try {
            // A synchronous send whose checked exceptions are wrapped, because the interface
            // declares none; a failed send fails the whole call.
            producer.send(new Message(ExampleApp.TOPIC, name.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Result<String> result = new Result<>();
        // Code 200 and msg "ok" are the values the tests expect in the filters' metric tags and
        // log lines.
        result.setCode(200);
        result.setMsg("ok");
        result.setData("Hello, " + name);
        return result;
    }
}
