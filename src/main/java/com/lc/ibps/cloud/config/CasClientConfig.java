/*
 * Registers the three servlet filters of a CAS client, in a fixed order. Filter 1 sends an
 * unauthenticated visitor to the CAS login page. Filter 2 validates the ticket CAS hands back
 * against the CAS server. Filter 3 wraps every request so that the signed-on CAS user can be read
 * from it. The first two cover only the single sign-on URL patterns, while the wrapper covers all
 * paths. The class is a configuration only when cas.oauth2.enable is open, so with any other value
 * none of these filters exist.
 */
package com.lc.ibps.cloud.config;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;

import org.jasig.cas.client.authentication.AuthenticationFilter;
import org.jasig.cas.client.util.HttpServletRequestWrapperFilter;
import org.jasig.cas.client.validation.Cas20ProxyReceivingTicketValidationFilter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @Description:CAS客户端过滤器, 为SSOConfig在请求上放入CAS用户; 仅在cas.oauth2.enable为open时注册
 */
@Configuration
@ConditionalOnProperty(name = "cas.oauth2.enable", havingValue = "open")
public class CasClientConfig {

    /**
     * cas.* placeholders carry no defaults, so once the class is active each of these properties
     * must be set or startup fails.
     */
    @Value("${cas.server-url-prefix}")
    private String casServerUrlPrefix;

    @Value("${cas.server-login-url}")
    private String casServerLoginUrl;

    @Value("${cas.client-host-url}")
    private String clientHostUrl;

    /**
     * 单点登录入口, 只有这些URL才跳转到CAS登录
     */
    @Value("${cas.sso-url-patterns}")
    private String[] ssoUrlPatterns;

    @Bean
    public FilterRegistrationBean<AuthenticationFilter> casAuthenticationFilter() {
        Map<String, String> params = new HashMap<>();
        params.put("casServerLoginUrl", casServerLoginUrl);
        // Order 1 puts the login redirect ahead of ticket validation; if the order were reversed,
        // the validation filter would run before the visitor had ever been sent to log in.
        return register(new AuthenticationFilter(), 1, params, ssoUrlPatterns);
    }

    @Bean
    public FilterRegistrationBean<Cas20ProxyReceivingTicketValidationFilter> casValidationFilter() {
        Map<String, String> params = new HashMap<>();
        params.put("casServerUrlPrefix", casServerUrlPrefix);
        // Order 2 lets a request that returns from CAS with a ticket be validated before the
        // wrapper in step 3 exposes its user.
        return register(new Cas20ProxyReceivingTicketValidationFilter(), 2, params, ssoUrlPatterns);
    }

    @Bean
    public FilterRegistrationBean<HttpServletRequestWrapperFilter> casRequestWrapperFilter() {
        return register(new HttpServletRequestWrapperFilter(), 3, new HashMap<>(), "/*");
    }

    /**
     * Adds serverName to the map it is given, so each bean passes a fresh map; a shared map would
     * carry one filter's parameters into another.
     */
    private <T extends Filter> FilterRegistrationBean<T> register(T filter, int order, Map<String, String> params, String... urlPatterns) {
        FilterRegistrationBean<T> registration = new FilterRegistrationBean<>(filter);
        params.put("serverName", clientHostUrl);
        registration.setInitParameters(params);
        registration.addUrlPatterns(urlPatterns);
        registration.setOrder(order);
        return registration;
    }
}
