/*
 * A servlet filter, registered as a Spring component, that gives every incoming request a newly
 * created trace ID in the thread's MDC.
 */
package com.garridor.trace.filter;

import com.garridor.trace.constant.Constants;
import com.garridor.trace.constant.GenerateTraceIdUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.MDC;
import org.springframework.stereotype.Component;

/**
 * @Description : 接收请求的过滤器
 *      1. 将生成的追踪ID设置到MDC中
 *      2. traceId 要在请求的开始处设置到MDC中
 */
@Component
public class TraceIdFilter implements Filter {

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // 直接生成一个traceId放入MDC，后面的都能获取到
        MDC.put(Constants.TRACE_ID, GenerateTraceIdUtil.createTraceId());
        // The ID is set before the chain continues, so later filters and the handler log with it.
        filterChain.doFilter(servletRequest, servletResponse);
    }
}
