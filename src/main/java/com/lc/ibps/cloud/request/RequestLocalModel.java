/*
 * Per-request values kept through RequestLocal; at present only the client IP.
 */
package com.lc.ibps.cloud.request;

/**
 * @Description:当前请求的本地变量
 */
public class RequestLocalModel {

    private String ip;

    public void setIp(String ip) {
        this.ip = ip;
    }
}
