/*
 * Immutable pair of a numeric result code and a message, both fixed by the constructor and only
 * read afterwards.
 */
package com.aldarex.sso.core.entity;

/**
 * 返回结果
 */
public class ReturnT<T> {
    private final int code;
    private final String msg;

    public ReturnT(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
