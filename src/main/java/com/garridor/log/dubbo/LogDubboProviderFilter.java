/*
 * Logs and measures each incoming Dubbo call on the provider side the way the consumer filter
 * does, without OpenTelemetry span attributes. invoke logs the JSON arguments, times the service
 * invoker with a StopWatch and logs the result. Its finally block passes the outcome to
 * dubboMetrics, which emits a counter and a timer tagged by interface, method, code and msg.
 * Repeated large results are logged by MD5 only, tracked in a static cache of hashes. An exception
 * from the invoker is logged and rethrown, while a failure in the logging steps after a successful
 * invoke is logged and the result still returned.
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
 * dubbo provider metrics
 * @ClassName LogDubboProviderFilter
 */
@Activate(group = "provider", order = 2)
public class LogDubboProviderFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(LogDubboProviderFilter.class);

    private static final Integer GARRIDOR_RESULT_CODE = 200;

    /**
     * Static, so all provider filter instances share it as a set of result hashes; it holds at
     * most 10000 entries, each expiring a day after its last put, and each logged result puts its
     * hash again, restarting that day.
     */
    private static final Cache<Object, Object> resultMd5Cache = CacheBuilder.newBuilder()
        .maximumSize(10000)
        .expireAfterWrite(1, TimeUnit.DAYS)
        .build();

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        String interfaceName = invocation.getInvoker().getInterface().getName();
        String className = invoker.getInterface().getName();
        String methodName = invocation.getMethodName();
        String method = className + "." + methodName;

        Object[] arguments = invocation.getArguments();
        String argsJson = "";
        if (arguments != null && arguments.length > 0) {
            argsJson = JSON.toJSONString(arguments);
        }

        log.info("start invoke dubbo provider interface;\r\n    method=[{}];\r\n    para={};\r\n", method, argsJson);
        // The total only accumulates on stop, so when invoke throws the metrics receive 0 ms.
        StopWatch stopWatch = new StopWatch();
        Result result = null;
        try {
            // Proceed with method call
            stopWatch.start();
            result = invoker.invoke(invocation);
            stopWatch.stop();

            // An exception carried inside the result is logged at info level and the result is
            // returned normally; generic-service calls log their value in the else branch instead.
            if (result.hasException() && GenericService.class != invoker.getInterface()) {
                log.info("dubbo executor error;", result.getException());
            } else {
                String viewValue = JSON.toJSONString(new Object[]{result.getValue()});
                String content = viewValue;
                String valueMd5 = "";
                // Blanking timestamp before hashing makes responses that differ only in that field
                // share one MD5.
                if (Objects.nonNull(result.getValue()) && result.getValue() instanceof com.garridor.common.util.result.Result) {
                    content = JSON.toJSONString(result.getValue());
                    JSONObject jsonObject = JSON.parseObject(content);
                    jsonObject.put("timestamp", "");
                    content = jsonObject.toString();
                }

                if (StringUtils.isNoneEmpty(content)) {
                    valueMd5 = Hashing.md5().hashString(content, Charsets.UTF_8).toString();
                    // Example: a 1000-character response logged within the past day prints as its
                    // MD5 alone, while a 200-character one prints in full each time.
                    if (resultMd5Cache.asMap().containsKey(valueMd5) && content.length() > 256) {
                        viewValue = valueMd5;
                    } else {
                        // The pretty print uses the array-wrapped JSON with timestamp intact, and
                        // the md5 suffix links later hash-only lines back to it.
                        viewValue = this.printBeautifulJson(viewValue);
                        viewValue = viewValue + "\r\n [refer md5=" + valueMd5 + "]";
                    }

                    resultMd5Cache.put(valueMd5, valueMd5);
                }

                log.info("end invoke dubbo provider interface;\r\n    method=[{}];\r\n    result={};\r\n    time elapse={} ms\r\n",
                    method, viewValue, stopWatch.getTotalTimeMillis());
            }
        } catch (Throwable e) {
            // Also catches failures from the JSON, hashing or pretty-print steps, where result is
            // already set and is returned below.
            log.warn("exception occur when invoking dubbo method={};", method, e);
            // If invoke threw, result is still null here and the error goes on to the caller.
            if (result == null) {
                throw e;
            }
            return result;
        } finally {
            // Runs on every path, including the rethrow, so each call is counted once.
            dubboMetrics(interfaceName, method, result, stopWatch);
        }

        return result;
    }

    /**
     * Defaults to code 500 and msg 失败 without a value. Otherwise it uses 200 and 成功, or the "code"
     * and "msg" found in the JSON of the Result's value.
     */
    private void dubboMetrics(String interfaceName, String method, Result result, StopWatch stopWatch) {
        Map<String, String> tagMap = Maps.newHashMap();
        tagMap.put("interface", interfaceName);
        tagMap.put("method", method);
        String code = "500";
        String msg = "失败";
        try {
            if (Objects.nonNull(result) && Objects.nonNull(result.getValue())) {
                code = GARRIDOR_RESULT_CODE.toString();
                msg = "成功";
                JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(result.getValue()));
                // Example: a value serializing to {"code":"E1","msg":"fail"} is tagged code E1 and
                // msg fail, while one without code keeps 200 and 成功; a parse failure also keeps
                // 200 and 成功.
                if (Objects.nonNull(jsonObject) && Objects.nonNull(jsonObject.getString("code"))) {
                    code = jsonObject.getString("code");
                    msg = jsonObject.getString("msg");
                }
            }
        } catch (Throwable e) {
            log.warn("dubboMetrics error", e);
        } finally {
            tagMap.put("code", code);
            // A code found without a msg gives a null msg, so the msg tag is left out.
            if (StringUtils.isNotBlank(msg)) {
                tagMap.put("msg", msg);
            }

            // 增加指标点
            MetricsClientUtil.counterIncrement("dubbo_provider_filter_counter", "Dubbo生产者请求总数",tagMap);
            // 记录指标点消耗时间
            MetricsClientUtil.timer("dubbo_provider_filter_timer", "Dubbo生产者请求记录消耗时间", tagMap, stopWatch.getTotalTimeMillis());
        }
    }

    /**
     * Gson throws on text that is not valid JSON, and invoke's catch absorbs that.
     */
    private String printBeautifulJson(String jsonString){
        JsonParser parser = new JsonParser();
        JsonElement jsonElement = parser.parse(jsonString);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(jsonElement);
    }

}
