/*
 * Drives GET /hello through TestRestTemplate against the running app, then reads the results from
 * captured console output and from the Micrometer registry. Most tests use a distinct name, find
 * the log lines for that name with traceId, and compare the bracketed trace IDs across the HTTP
 * thread, the async task, the Dubbo provider and the RocketMQ consumer. The
 * dubbo.protocol.threads=1 property gives the provider pool a single thread, so a task submitted
 * to it later runs on the thread that served the call.
 */
package com.garridor.example;

import com.garridor.log.dubbo.LogDubboProviderFilter;

import io.micrometer.core.instrument.MeterRegistry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.common.threadpool.manager.ExecutorRepository;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.RpcInvocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.task.TaskDecorator;
import org.springframework.http.HttpStatus;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Runs each job through the example app in its real hosts.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "dubbo.protocol.threads=1")
@ExtendWith(OutputCaptureExtension.class)
class ExampleAppTest {
    /**
     * Method key in the form interface.method, as the filters write it into log lines and metric
     * tags.
     */
    private static final String HELLO = "com.garridor.example.HelloService.hello";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private HelloController controller;

    @Autowired
    private TaskDecorator taskDecorator;

    @Autowired
    private MeterRegistry registry;

    @Value("${dubbo.protocol.port}")
    private int dubboPort;

    @Test
    void httpRequestsGetTheirOwnTraceIds(CapturedOutput out) {
        hello("Http1");
        // Two requests with no incoming ID must each get a non-blank ID of their own, not a shared
        // one.
        hello("Http2");
        String first = traceId(out, "HelloController - hello Http1");
        assertThat(first).isNotBlank().isNotEqualTo(traceId(out, "HelloController - hello Http2"));
    }

    @Test
    void threadPoolTaskKeepsTraceId(CapturedOutput out) throws Exception {
        hello("Task");
        assertThat(traceId(out, "HelloController - async task for Task")).isEqualTo(traceId(out, "HelloController - hello Task"));

        ExecutorService worker = Executors.newSingleThreadExecutor();
        AtomicReference<String> seen = new AtomicReference<>();
        // With the test thread's MDC empty the decorator has no ID to copy, so any non-blank value
        // seen inside the task must come from the decorator itself.
        MDC.clear();
        worker.submit(taskDecorator.decorate(() -> seen.set(MDC.get("TraceId")))).get();
        // The single worker thread runs this right after the task, so a null or empty map shows
        // the decorated task left no MDC entries behind.
        Map<String, String> after = worker.submit(MDC::getCopyOfContextMap).get();
        worker.shutdown();
        assertThat(seen.get()).isNotBlank();
        assertThat(after == null || after.isEmpty()).isTrue();
    }

    @Test
    void dubboCallCarriesTraceIdAndProviderClearsIt(CapturedOutput out) throws Exception {
        hello("Dubbo");
        assertThat(traceId(out, "HelloServiceImpl - provider hello Dubbo")).isEqualTo(traceId(out, "HelloController - hello Dubbo"));
        // Looks up the provider executor bound to the Dubbo port; because it has one thread, the
        // task below runs where hello just ran and must find TraceId already removed.
        ExecutorService provider = ExtensionLoader.getExtensionLoader(ExecutorRepository.class).getDefaultExtension()
            .getExecutor(URL.valueOf("dubbo://127.0.0.1:" + dubboPort));
        assertThat(provider.submit(() -> MDC.get("TraceId")).get()).isNull();
    }

    @Test
    void consumerFilterLogsCountsAndTraces(CapturedOutput out) {
        String name = "Long" + StringUtils.repeat('x', 300);
        hello(name);
        hello(name);
        // The last two end-log bodies belong to the two identical calls just made. The first must
        // hold the full greeting and a refer md5 tag; the second must hold only result= with that
        // md5 and no greeting.
        String[] ends = StringUtils.substringsBetween(out.getOut(), "end invoke dubbo consumer interface;", "time elapse");
        assertThat(ends[ends.length - 2]).contains("\"code\": 200", "\"data\": \"Hello, " + name, "[refer md5=");
        String md5 = StringUtils.substringBetween(ends[ends.length - 2], "[refer md5=", "]");
        assertThat(ends[ends.length - 1]).contains("result=" + md5 + ";").doesNotContain("Hello, ");
        // The filter's log puts each field on its own line after \r\n and four spaces, with the
        // parameters as JSON.
        assertThat(out.getOut()).contains("start invoke dubbo consumer interface;\r\n    method=[" + HELLO + "];\r\n    para=[\"" + name + "\"]");
        assertThat(registry.find("dubbo_consumer_filter_counter")
            .tags("interface", "com.garridor.example.HelloService", "method", HELLO, "code", "200", "msg", "ok").counter().count()).isGreaterThan(0);
        assertThat(registry.find("dubbo_consumer_filter_timer").tags("method", HELLO, "code", "200", "msg", "ok").timer().count()).isGreaterThan(0);

        InMemorySpanExporter exporter = InMemorySpanExporter.create();
        // A private tracer with an in-memory exporter; the controller is called directly inside
        // the span's scope, so the Dubbo call sees this span as current and rpc.params is expected
        // on it.
        SdkTracerProvider tracer = SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(exporter)).build();
        Span span = tracer.get("test").spanBuilder("call").startSpan();
        try (Scope ignored = span.makeCurrent()) {
            controller.hello("Span");
        }
        span.end();
        // The only finished span is "call", ended just above, so get(0) reads it.
        assertThat(exporter.getFinishedSpanItems().get(0).getAttributes().get(AttributeKey.stringKey("rpc.params"))).isEqualTo("[\"Span\"]");
    }

    @Test
    void providerFilterLogsAndCounts(CapturedOutput out) {
        hello("Provider");
        String traceId = traceId(out, "HelloController - hello Provider");
        // The provider filter's start line must log under the same ID the controller used, showing
        // that the ID crossed the network.
        assertThat(traceId(out, "LogDubboProviderFilter - start invoke dubbo provider interface")).isEqualTo(traceId);
        assertThat(out.getOut()).contains("para=[\"Provider\"]", "end invoke dubbo provider interface;\r\n    method=[" + HELLO + "];");
        assertThat(registry.find("dubbo_provider_filter_counter").tags("method", HELLO, "code", "200", "msg", "ok").counter().count()).isGreaterThan(0);
    }

    @Test
    void rocketMqMessageCarriesTraceId(CapturedOutput out) {
        hello("Mq");
        assertThat(traceId(out, "ExampleApp - received Mq")).isEqualTo(traceId(out, "HelloController - hello Mq"));
    }

    @Test
    void blankNameTakesConsumerErrorPath(CapturedOutput out) {
        // A single-space name is blank, so HelloServiceImpl throws; the controller answers 500,
        // and the consumer filter logs the error and counts code 500.
        assertThat(rest.getForEntity("/hello?name= ", String.class).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(out.getOut()).contains("LogDubboConsumerFilter - dubbo executor error;");
        assertThat(registry.find("dubbo_consumer_filter_counter").tags("method", HELLO, "code", "500").counter().count()).isGreaterThan(0);
    }

    @Test
    void logFiltersPassInvokeErrorsOn() {
        // Nothing serves port 1; lazy and check false let the reference build anyway, so the call
        // itself fails and the RpcException must reach the caller.
        ReferenceConfig<HelloService> down = new ReferenceConfig<>();
        down.setInterface(HelloService.class);
        down.setUrl("dubbo://127.0.0.1:1");
        down.setLazy(true);
        down.setCheck(false);
        assertThatThrownBy(() -> down.get().hello("Down")).isInstanceOf(RpcException.class);

        // A mocked invoker that throws checks the provider filter without any network: the
        // exception must come out with its message unchanged.
        Invoker<HelloService> failing = mock(Invoker.class);
        when(failing.getInterface()).thenReturn(HelloService.class);
        when(failing.invoke(any())).thenThrow(new RpcException("failing"));
        RpcInvocation invocation = new RpcInvocation("hello", HelloService.class.getName(), "", new Class<?>[]{String.class}, new Object[]{"Down"});
        invocation.setInvoker(failing);
        assertThatThrownBy(() -> new LogDubboProviderFilter().invoke(failing, invocation)).hasMessage("failing");
    }

    private void hello(String name) {
        // The JSON body must hold the greeting, so any error response also fails the test.
        assertThat(rest.getForObject("/hello?name=" + name, String.class)).contains("\"data\":\"Hello, " + name + "\"");
    }

    /**
     * The TraceId of the first line that holds the text, waiting up to ten seconds for it.
     */
    private String traceId(CapturedOutput out, String text) {
        // Captures the first bracketed run of word characters that comes before a level, a
        // bracketed field and the text. For example, "[3f2a] INFO  [main] HelloController - hello
        // Http1" gives 3f2a. Because of \w*, empty brackets also match and give an empty ID.
        Pattern line = Pattern.compile("\\[(\\w*)\\] \\w+\\s+\\[[^]]*\\] " + Pattern.quote(text));
        // 100 tries 100 ms apart, because the async-task and consumer lines can appear after the
        // HTTP response returns. The whole output is searched each time, so each test uses its own
        // name to avoid matching another test's line.
        for (int i = 0; i < 100; i++) {
            Matcher matcher = line.matcher(out.getOut());
            if (matcher.find()) {
                return matcher.group(1);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("no line with " + text);
    }
}
