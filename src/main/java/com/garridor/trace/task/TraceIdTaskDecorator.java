/*
 * Wraps tasks given to a Spring executor so that each task runs with the submitting thread's MDC
 * entries and a checked trace ID, then leaves the worker thread's MDC empty.
 */
package com.garridor.trace.task;

import com.google.common.collect.Maps;
import com.garridor.trace.constant.Constants;
import com.garridor.trace.constant.GenerateTraceIdUtil;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.MDC;
import org.springframework.core.task.TaskDecorator;

/**
 * @Description : 任务修饰器，将当前MDC上下文带入任务，并在任务中设置traceId
 */
public class TraceIdTaskDecorator implements TaskDecorator {

    @Override
    public Runnable decorate(Runnable runnable) {
        // The copy is taken when decorate is called on the submitting thread, not later when the
        // task runs.
        Map<String, String> copyOfContextMap = MDC.getCopyOfContextMap();

        // 上下文为空时使用空Map
        if(MapUtils.isEmpty(copyOfContextMap)){
            copyOfContextMap = Maps.newHashMap();
        }

        // The lambda can only capture an effectively final variable, so the value is assigned once
        // here.
        Map<String, String> finalCopyOfContextMap = copyOfContextMap;

        return () -> {
                try {
                    MDC.setContextMap(finalCopyOfContextMap);
                    String traceId = MDC.get(Constants.TRACE_ID);
                    traceId = GenerateTraceIdUtil.validateTraceId(traceId);
                    MDC.put(Constants.TRACE_ID, traceId);
                    runnable.run();
                } finally {
                    // Pooled worker threads are reused, so clearing keeps the next task from
                    // inheriting this context.
                    MDC.clear();
                }
        };
    }
}
