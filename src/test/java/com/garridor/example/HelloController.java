/*
 * Runs on a web request thread whose MDC holds the trace ID the tests compare. Its own log line
 * carries that ID directly, while the async task and the Dubbo provider see it only if the task
 * decorator and the Dubbo filters pass it on.
 */
package com.garridor.example;

import com.garridor.common.util.result.Result;

import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.TaskExecutor;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * GET /hello?name=NAME: logs, starts one async task and calls the Dubbo service over the network.
 */
@RestController
public class HelloController {
    private static final Logger log = LoggerFactory.getLogger(HelloController.class);

    /**
     * Points at the app's own provider port with injvm false, so calls go over the network through
     * the consumer and provider filters; lazy and check false let startup finish before the
     * provider is exported.
     */
    @DubboReference(url = "dubbo://127.0.0.1:${dubbo.protocol.port}", injvm = false, lazy = true, check = false)
    private HelloService helloService;

    @Autowired
    private TaskExecutor applicationTaskExecutor;

    @GetMapping("/hello")
    public Result<String> hello(@RequestParam String name) {
        log.info("hello {}", name);
        applicationTaskExecutor.execute(() -> log.info("async task for {}", name));
        // The provider's Result becomes the JSON body; an exception from the call propagates and
        // gives HTTP 500.
        return helloService.hello(name);
    }
}
