/*
 * Serializable result carrying code, message, payload and creation time in epoch milliseconds.
 */
package com.garridor.common.util.result;

import java.io.Serializable;

/**
 * Stand-in for the maker's common result body that services return.
 */
public class Result<T> implements Serializable {

    private Integer code;

    private String msg;

    private T data;

    private long timestamp = System.currentTimeMillis();

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
