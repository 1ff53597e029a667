/*
 * Carries a trace id across Dubbo calls. On the provider side it reads the id from the call's
 * attachments, passes it through validateTraceId and puts it in the SLF4J MDC for logging. On the
 * consumer side it takes the id from the MDC, passes it through the same check and attaches it to
 * the outgoing call. The provider's MDC entry is removed after the downstream invoker returns.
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
 * Active in both groups, so the same filter handles each side and branches on the context.
 */
@Activate(group = {"provider", "consumer"})
public class DubboTraceIdFilter implements Filter {
    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        //获取trace id 放入参数中进行传递
        RpcContext rpcContext = RpcContext.getContext();
        // Read once, as a nested call made while serving switches the shared context to consumer side.
        boolean providerSide = rpcContext.isProviderSide();

        if (providerSide) {
            //提供方 从附件中取出 traceid 校验后放入MDC
            String traceId = rpcContext.getAttachment(Constants.TRACE_ID);
            traceId = GenerateTraceIdUtil.validateTraceId(traceId);
            MDC.put(Constants.TRACE_ID, traceId);
        }

        if (rpcContext.isConsumerSide()) {
            //消费者
            String traceId = MDC.get(Constants.TRACE_ID);
            traceId = GenerateTraceIdUtil.validateTraceId(traceId);
            rpcContext.setAttachment(Constants.TRACE_ID, traceId);
        }

        //继续执行其它filter
        Result result = invoker.invoke(invocation);
        //请求完毕 清除traceId
        if (providerSide) {
            // Clears the MDC entry so the serving thread does not carry this id into later logs.
            MDC.remove(Constants.TRACE_ID);
        }
        return result;
    }
}
