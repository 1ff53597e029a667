/*
 * Runs on the Dubbo provider side before each call. It reads the trace ID the consumer attached
 * under TraceId, checks it with GenerateTraceIdUtil.validateTraceId, and puts the result in the
 * handling thread's MDC so that log lines written during the call can include it.
 */
package com.garridor.trace.dubbo.filter;

import com.garridor.trace.constant.Constants;
import com.garridor.trace.constant.GenerateTraceIdUtil;

import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.MDC;

/**
 * @Description : 提供方
 */
@Activate(group = "provider", order = 1)
public class DubboProviderTraceIdFilter implements Filter {

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        // The attachments live in the current thread's RpcContext, so this has to run on the
        // thread that handles the request.
        RpcContext rpcContext = RpcContext.getContext();
        // 消费方传过来的traceId
        String traceId = rpcContext.getAttachment(Constants.TRACE_ID);
        // 校验消费方传递过来的traceId
        traceId = GenerateTraceIdUtil.validateTraceId(traceId);
        // 放入MDC，后续日志都能获取到
        MDC.put(Constants.TRACE_ID, traceId);

        // 下面会回调你的接口哦

        return invoker.invoke(invocation);
    }
}
