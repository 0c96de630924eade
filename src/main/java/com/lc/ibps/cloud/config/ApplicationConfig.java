/*
 * Holds gateway-wide switches read from application properties.
 */
package com.lc.ibps.cloud.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * @Description:应用配置
 */
@Configuration
public class ApplicationConfig {

    /**
     * 是否记录客户端IP到当前请求(ribbon代理)
     */
    @Value("${gateway.ribbon-proxy:false}")
    private boolean ribbonProxy;

    /**
     * False when gateway.ribbon-proxy is unset, because of the default in the placeholder.
     */
    public boolean isRibbonProxy() {
        return ribbonProxy;
    }
}
