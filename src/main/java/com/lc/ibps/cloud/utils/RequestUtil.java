/*
 * Finds the client address of a servlet request.
 */
package com.lc.ibps.cloud.utils;

import com.lc.ibps.base.core.util.string.StringUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * @Description:请求工具
 */
public class RequestUtil {

    /**
     * 客户端IP: X-Forwarded-For的第一个地址, 没有时为远程地址
     */
    public static String getIpAddr(HttpServletRequest request) {
        // Only the first comma-separated entry is used, so a header "client, proxy1" yields
        // "client"; when the header is null or blank the socket's remote address is returned.
        String forwardedFor = request.getHeader("X-Forwarded-For");
        if (!StringUtil.isBlank(forwardedFor)) {
            return forwardedFor.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
