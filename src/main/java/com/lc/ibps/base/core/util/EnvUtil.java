/*
 * Reads a configuration value from Spring's Environment, converted to the requested type.
 */
package com.lc.ibps.base.core.util;

import org.springframework.core.env.Environment;

/**
 * @Description:配置读取工具
 */
public class EnvUtil {

    /**
     * 读取配置项并转换为指定类型, 未配置时返回null
     */
    public static <T> T getProperty(Environment env, String key, Class<T> targetType) {
        // Conversion is done by the Environment; a value it cannot convert to targetType makes
        // this call throw.
        return env.getProperty(key, targetType);
    }
}
