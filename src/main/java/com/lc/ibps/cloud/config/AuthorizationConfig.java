/*
 * Holds the access token switches and the list of URL patterns that skip the token check. Both
 * switches default to true. isIgnoreUrl checks a request URI against each configured Ant pattern
 * in turn.
 */
package com.lc.ibps.cloud.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.AntPathMatcher;

/**
 * @Description:access token 校验配置
 */
@Configuration
public class AuthorizationConfig {

    /**
     * AntPathMatcher keeps no per-call state, so one instance serves every call.
     */
    private final AntPathMatcher matcher = new AntPathMatcher();

    @Value("${authorization.enable:true}")
    private boolean enable;

    @Value("${authorization.access-token-filter-enable:true}")
    private boolean accessTokenFilterEnable;

    /**
     * 不校验access token的URL(Ant风格)
     */
    @Value("${authorization.ignore-urls:}")
    private String[] ignoreUrls;

    public boolean isEnable() {
        return enable;
    }

    public boolean isAccessTokenFilterEnable() {
        return accessTokenFilterEnable;
    }

    public boolean isIgnoreUrl(String uri) {
        for (String pattern : ignoreUrls) {
            if (matcher.match(pattern, uri)) {
                return true;
            }
        }
        return false;
    }
}
