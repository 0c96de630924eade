/*
 * Starts the gateway as a Spring Boot application with the Zuul proxy turned on. The request
 * filter, the access token filter and the post filter are declared here as beans, so the container
 * builds each one once and the Zuul proxy can find them. Which filter runs before another is
 * decided by the filter classes themselves, not by the order of these methods.
 */
package com.lc.ibps.cloud;

import com.lc.ibps.cloud.gateway.filter.AccessTokenFilter;
import com.lc.ibps.cloud.gateway.filter.GatewayFilter;
import com.lc.ibps.cloud.gateway.filter.GatewayPostFilter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.context.annotation.Bean;

/**
 * @Description:网关启动
 */
@SpringBootApplication
@EnableZuulProxy
public class GatewayApplication {

    /**
     * Boots the whole context, including the route locator and the CAS filters when they are
     * switched on.
     */
    public static void main(String[] args) {
        SpringApplication.run(GatewayApplication.class, args);
    }

    @Bean
    public GatewayFilter gatewayFilter() {
        return new GatewayFilter();
    }

    @Bean
    public AccessTokenFilter accessTokenFilter() {
        return new AccessTokenFilter();
    }

    @Bean
    public GatewayPostFilter gatewayPostFilter() {
        return new GatewayPostFilter();
    }
}
