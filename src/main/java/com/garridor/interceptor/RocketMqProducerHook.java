/*
 * Writes the sending thread's MDC trace ID onto each outgoing message as a user property, under
 * the same key the consumer hook reads, and makes a new ID when the MDC holds none.
 */
package com.garridor.interceptor;

import com.garridor.trace.constant.Constants;
import com.garridor.trace.constant.GenerateTraceIdUtil;

import org.apache.rocketmq.client.hook.SendMessageContext;
import org.apache.rocketmq.client.hook.SendMessageHook;
import org.slf4j.MDC;

/**
 * @Description : 生产者钩子，发送前将MDC中的traceId放入消息属性
 */
public class RocketMqProducerHook implements SendMessageHook {

    @Override
    public String hookName() {
        return "RocketMqProducerHook";
    }

    @Override
    public void sendMessageBefore(SendMessageContext context) {
        String traceId = GenerateTraceIdUtil.validateTraceId(MDC.get(Constants.TRACE_ID));
        context.getMessage().putUserProperty(Constants.TRACE_ID, traceId);
    }

    /**
     * Nothing to undo here, because the send path never changes the MDC.
     */
    @Override
    public void sendMessageAfter(SendMessageContext context) {
    }
}
