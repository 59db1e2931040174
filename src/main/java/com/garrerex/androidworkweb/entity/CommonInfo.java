/*
 * Holds the common reply envelope; callers test status against 200 before using data.
 */
package com.garrerex.androidworkweb.entity;

import com.google.gson.JsonElement;

/**
 * 服务器统一返回格式：{"status":200,"msg":"...","data":...}。data 保留为 JsonElement，
 * 调用方再按需要解析成对象、数组或字符串。
 */
public class CommonInfo {
    private int status;
    private String msg;
    /**
     * Left unparsed so that each caller decides its shape; it can be absent, so callers check it
     * for null before use.
     */
    private JsonElement data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public JsonElement getData() {
        return data;
    }

    public void setData(JsonElement data) {
        this.data = data;
    }
}
