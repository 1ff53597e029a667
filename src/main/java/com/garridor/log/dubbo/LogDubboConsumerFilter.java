/*
 * Logs and measures each outgoing Dubbo call on the consumer side. invoke records the JSON
 * arguments on the current OpenTelemetry span and in the log, times the downstream invoker with a
 * StopWatch, then logs the result. Its finally block hands the outcome to dubboMetrics, which
 * emits a counter and a timer on every path. Large results whose MD5 is already in the shared
 * cache are logged by hash only, so repeated responses do not flood the log. An exception from the
 * invoker is recorded on the span and rethrown, while a failure in the later logging steps still
 * returns the real result.
 */
package com.garridor.log.dubbo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.shaded.com.google.common.hash.Hashing;
import com.google.common.base.Charsets;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.garridor.metrics.api.client.MetricsClientUtil;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Context;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.service.GenericService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

/**
 * DUBBO 调用方过滤器 (日志记录)
 * @ClassName LogDubboConsumerFilter
 */
@Activate(group = "consumer", order = 2)
public class LogDubboConsumerFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(LogDubboConsumerFilter.class);

    /**
     * Code used as the metric tag when the call returned a value that carries no code of its own.
     */
    private static final Integer GARRIDOR_RESULT_CODE = 200;

    /**
     * Static, so all instances and threads share it as a set of hashes of logged results, with the
     * value equal to the key; it holds at most 20000 hashes, each dropped a day after its last
     * put, and every logged result puts its hash again, which restarts that day.
     */
    private static final Cache<Object, Object> resultMd5Cache = CacheBuilder.newBuilder()
        .maximumSize(20000)
        .expireAfterWrite(1, TimeUnit.DAYS)
        .build();

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        String interfaceName = invocation.getInvoker().getInterface().getName();
        String className = invoker.getInterface().getName();
        String methodName = invocation.getMethodName();
        String method = className + "." + methodName;

        Object[] arguments = invocation.getArguments();
        // Stays empty for a call without arguments, so the span attribute and the log show an
        // empty para.
        String argsJson = "";
        if (arguments != null && arguments.length > 0) {
            argsJson = JSON.toJSONString(arguments);
        }
        addOpenTelemetryRpcParams(argsJson);
        log.info("start invoke dubbo consumer interface;\r\n    method=[{}];\r\n    para={};\r\n", method, argsJson);
        // The total only accumulates on stop, so if invoke throws before stop the metrics receive
        // a total of 0 ms.
        StopWatch stopWatch = new StopWatch();
        Result result = null;
        try {
            // Proceed with method call
            stopWatch.start();
            result = invoker.invoke(invocation);
            stopWatch.stop();

            // Generic-service calls skip this branch even when they carry an exception, so their
            // value is logged as a result below.
            if (result.hasException() && GenericService.class != invoker.getInterface()) {
                log.warn("dubbo executor error;", result.getException());
            } else {
                // Wrapping the value in a one-element array lets a null value serialize too, as
                // [null].
                String viewValue = JSON.toJSONString(new Object[]{result.getValue()});
                String content = viewValue;
                String valueMd5 = "";
                // For this Result type the hash is taken over its own JSON with timestamp blanked,
                // so two responses that differ only in timestamp give the same MD5 and count as
                // repeats.
                if (Objects.nonNull(result.getValue()) && result.getValue() instanceof com.garridor.common.util.result.Result) {
                    content = JSON.toJSONString(result.getValue());
                    JSONObject jsonObject = JSON.parseObject(content);
                    jsonObject.put("timestamp", "");
                    content = jsonObject.toJSONString();
                }

                if (StringUtils.isNoneEmpty(content)) {
                    valueMd5 = Hashing.md5().hashString(content, Charsets.UTF_8).toString();
                    // A result is shortened only when its hash was put within the cache lifetime
                    // and the hashed content exceeds 256 characters; e.g. a 300-character response
                    // seen a second time logs just its 32-hex-digit MD5, while a 100-character one
                    // is printed in full each time.
                    if (resultMd5Cache.asMap().containsKey(valueMd5) && content.length() > 256) {
                        viewValue = valueMd5;
                    } else {
                        // The pretty print uses viewValue, the array-wrapped JSON with the
                        // timestamp intact, and the appended md5 lets a later hash-only line be
                        // matched to this full print.
                        viewValue = this.printBeautifulJson(viewValue);
                        viewValue = viewValue + "\r\n [refer md5=" + valueMd5 + "]";
                    }

                    resultMd5Cache.put(valueMd5, valueMd5);
                }

                log.info("end invoke dubbo consumer interface;\r\n    method={};\r\n    result={};\r\n    time elapse={} ms;", method, viewValue, stopWatch.getTotalTimeMillis());
            }
        } catch (Throwable e) {
            // Catches any throwable, including one from the JSON, hashing or pretty-print steps
            // after invoke returned.
            log.warn("exception occur when invoking dubbo method={};", method, e);
            addOpenTelemetryErrorMsg(e.getMessage());
            // If invoke threw, result is still null here and the error goes on to the caller.
            if (result == null) {
                throw e;
            }
            // Reached only when invoke returned, so a logging failure does not replace the real
            // result.
            return result;
        } finally {
            // Runs on every path, including the rethrow, so each call is counted and timed once.
            dubboMetrics(interfaceName, method, result, stopWatch);
        }

        return result;
    }

    /**
     * Tags default to code 500 and msg 失败 when there is no result or no value. With a value they
     * become 200 and 成功, unless the JSON of the value has a top-level "code", whose "code" and
     * "msg" are then used.
     */
    private void dubboMetrics(String interfaceName, String method, Result result, StopWatch stopWatch) {
        Map<String, String> tagMap = Maps.newHashMap();
        tagMap.put("interface", interfaceName);
        tagMap.put("method", method);
        String code = "500";
        String msg = "失败";
        // If serializing or parsing the value throws, the catch leaves the last values set, which
        // are 200 and 成功 once a value exists.
        try {
            if (Objects.nonNull(result) && Objects.nonNull(result.getValue())) {
                code = GARRIDOR_RESULT_CODE.toString();
                msg = "成功";
                JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(result.getValue()));
                // Example: a value serializing to {"code":"1001","msg":"bad"} is tagged code 1001
                // and msg bad, while one without a code key keeps 200 and 成功.
                if (Objects.nonNull(jsonObject) && Objects.nonNull(jsonObject.getString("code"))) {
                    code = jsonObject.getString("code");
                    msg = jsonObject.getString("msg");
                }
            }
        } catch (Throwable e) {
            log.warn("exception occured when invoking dubboMetrics error", e);
        } finally {
            tagMap.put("code", code);
            // A blank msg, as when the JSON has a code but no msg, leaves the msg tag out instead
            // of storing null.
            if (StringUtils.isNotBlank(msg)) {
                tagMap.put("msg", msg);
            }
            // 增加指标点
            MetricsClientUtil.counterIncrement("dubbo_consumer_filter_counter", "Dubbo消费者请求总数",tagMap);
            // 记录指标点消耗时间
            MetricsClientUtil.timer("dubbo_consumer_filter_timer", "Dubbo消费者请求记录消耗时间", tagMap, stopWatch.getTotalTimeMillis());
        }
    }

    /**
     * Reparses the compact fastjson text with Gson and writes it back indented; invalid JSON makes
     * Gson throw, which lands in invoke's catch.
     */
    private String printBeautifulJson(String jsonString){
        JsonParser parser = new JsonParser();
        JsonElement jsonElement = parser.parse(jsonString);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(jsonElement);
    }


    /**
     * 记录请求参数
     * @param params
     */
    private void addOpenTelemetryRpcParams(String params) {
        // Sets the argument JSON only when a span is current; a failure is logged without its
        // cause and does not stop the call.
        try {
            Context currentContext = Context.current();
            Span currentSpan = Span.fromContextOrNull(currentContext);
            if (Objects.nonNull(currentSpan)) {
                currentSpan.setAttribute("rpc.params", params);
            }
        } catch (Exception e) {
            log.warn("addOpenTelemetryRpcParams error");
        }
    }

    /**
     * 记录错误信息
     * @param errorMsg
     */
    private void addOpenTelemetryErrorMsg(String errorMsg) {
        // Only the message is stored, not the stack trace, and nothing is recorded when no span is
        // current.
        try {
            Context currentContext = Context.current();
            Span currentSpan = Span.fromContextOrNull(currentContext);
            if (Objects.nonNull(currentSpan)) {
                currentSpan.setAttribute("rpc.errorMsg", errorMsg);
            }
        } catch (Exception e) {
            log.warn("addOpenTelemetryErrorMsg error");
        }
    }

}
