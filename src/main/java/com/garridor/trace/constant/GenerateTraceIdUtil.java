/*
 * Makes trace IDs from random UUIDs with the hyphens dropped, which gives 32 hex characters, and
 * keeps any incoming ID that is not null, empty or whitespace.
 */
package com.garridor.trace.constant;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description : 追踪ID生成工具
 */
public class GenerateTraceIdUtil {

    /**
     * 生成新的追踪ID
     */
    public static String createTraceId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 追踪ID为空时生成新的，否则原样返回
     */
    public static String validateTraceId(String traceId) {
        return StringUtils.isNotBlank(traceId) ? traceId : createTraceId();
    }
}
