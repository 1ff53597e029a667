package com.garridor.trace.constant;

/**
 * @Description : 常量
 */
public class Constants {

    /**
     * 追踪ID的名称
     */
    public static final String TRACE_ID = "TraceId";

    /**
     * 请求的uri
     */
    public static final String TRACE_URI = "uri";
}
