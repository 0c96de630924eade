/*
 * String checks used by the request helpers.
 */
package com.lc.ibps.base.core.util.string;

/**
 * @Description:字符串工具
 */
public class StringUtil {

    /**
     * null、空串或只含空白字符时为true
     */
    public static boolean isBlank(String str) {
        // trim drops every leading and trailing character up to space, tabs and newlines included.
        return str == null || str.trim().isEmpty();
    }
}
