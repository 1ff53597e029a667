/*
 * Provider-side counterpart of the consumer filter, with the same logic: it logs the incoming
 * call's interface, interface-qualified method and JSON arguments, times the service invocation
 * with a StopWatch, then logs either the exception or the wrapped result with its duration before
 * returning the Result untouched.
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
 * Dubbo provider log
 *
 */
@Activate(group = "provider", order = 2)
public class ProviderLogFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(ProviderLogFilter.class);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        String interfaceName = invocation.getInvoker().getInterface().getName();
        String method = invoker.getInterface().getName();
        String methodName = invocation.getMethodName();
        // Remains empty for zero or null arguments, since JSON is produced only for a non-empty
        // array.
        String parameter = "";
        method += "." + methodName;
        if (invocation.getArguments() != null && invocation.getArguments().length > 0) {
            parameter = JSON.toJSONString(invocation.getArguments());
        }
        log.info("dubbo start params,interfaceName:{},methodName:{},parameter:{}",interfaceName,method, parameter);
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // A thrown RpcException leaves the method here without an end log or a stopped watch.
        Result result = invoker.invoke(invocation);
        stopWatch.stop();
        // An exception on a GenericService call is logged at info level along with the result
        // value.
        if(result.hasException() && (invoker.getInterface() != GenericService.class)){
            log.error("dubbo executor error;",result.getException());
        }else{
            // The elapsed time covers only the invoker call, not the argument serialization done
            // before.
            log.info("dubbo end result，interfaceName:{},methodName:{},result:{},time:{}ms",interfaceName,method, JSON.toJSONString(new Object[]{result.getValue()}),stopWatch.getTotalTimeMillis());
        }

        return result;
    }
}
