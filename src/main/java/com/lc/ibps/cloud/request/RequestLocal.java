/*
 * Keeps one request model per thread so that code handling a request can reach it without passing
 * it along.
 */
package com.lc.ibps.cloud.request;

/**
 * @Description:当前线程的请求本地变量
 */
public class RequestLocal {

    private static final ThreadLocal<RequestLocalModel> CURRENT = new ThreadLocal<>();

    public static void setCurrent(RequestLocalModel model) {
        CURRENT.set(model);
    }

    /**
     * Must run when the request ends; pooled threads are reused, so a model left behind would be
     * seen by the next request on that thread.
     */
    public static void remove() {
        CURRENT.remove();
    }
}
