/*
 * Puts the trace ID stored on a consumed message into the SLF4J MDC before the listener runs, and
 * removes it afterwards so the pooled consumer thread does not carry it into the next batch.
 */
package com.garridor.interceptor;

import com.garridor.trace.constant.Constants;
import com.garridor.trace.constant.GenerateTraceIdUtil;

import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.client.hook.ConsumeMessageHook;
import org.slf4j.MDC;

/**
 * @Description : 消费者钩子，消费前将消息中的traceId放入MDC，消费后清除
 */
public class RocketMqConsumerHook implements ConsumeMessageHook {

    @Override
    public String hookName() {
        return "RocketMqConsumerHook";
    }

    @Override
    public void consumeMessageBefore(ConsumeMessageContext context) {
        // Only the first message is read, so a whole batch logs under its ID; a missing or blank
        // ID becomes a new one.
        String traceId = context.getMsgList().get(0).getUserProperty(Constants.TRACE_ID);
        MDC.put(Constants.TRACE_ID, GenerateTraceIdUtil.validateTraceId(traceId));
    }

    @Override
    public void consumeMessageAfter(ConsumeMessageContext context) {
        MDC.remove(Constants.TRACE_ID);
    }
}
