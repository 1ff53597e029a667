/*
 * Wraps every consumer-side Dubbo call with logging: the interface name, the interface-qualified
 * method name and the JSON-serialized arguments are logged first, then the downstream invoker runs
 * under a Spring StopWatch. Afterwards the filter logs either the returned exception or the result
 * with its elapsed milliseconds, and hands the same Result back unchanged.
 */
package com.garridor.log.dubbo;

import com.alibaba.fastjson.JSON;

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
 *  Dubbo consumer log
 */
@Activate(group = "consumer", order = 2)
public class ConsumerLogFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(ConsumerLogFilter.class);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        String interfaceName = invocation.getInvoker().getInterface().getName();
        String method = invoker.getInterface().getName();
        String methodName = invocation.getMethodName();
        // Stays empty when there are no arguments, so a no-arg call logs "parameter:" with nothing
        // after it.
        String parameter = "";
        method += "." + methodName;
        if (invocation.getArguments() != null && invocation.getArguments().length > 0) {
            parameter = JSON.toJSONString(invocation.getArguments());
        }
        log.info("dubbo start params,interfaceName:{},methodName:{},parameter:{}",interfaceName,method, parameter);
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // Only this call is timed; if it throws, the exception propagates and no end line is
        // logged.
        Result result = invoker.invoke(invocation);
        stopWatch.stop();
        // Failed calls through GenericService skip the error log and take the info branch instead.
        if(result.hasException() && (invoker.getInterface() != GenericService.class)){
            log.error("dubbo executor error;",result.getException());
        }else{
            // The value is wrapped in a one-element array, so a return of "ok" logs ["ok"] and
            // null logs [null].
            log.info("dubbo end result，interfaceName:{},methodName:{},result:{},time:{}ms",interfaceName,method, JSON.toJSONString(new Object[]{result.getValue()}),stopWatch.getTotalTimeMillis());
        }

        return result;
    }
}
