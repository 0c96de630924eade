/*
 * Replaces Zuul's route locator with CustomRouteLocator. It builds the locator from the servlet
 * prefix in the server properties, the Zuul properties and the Consul client, so that gateway
 * routes come from Consul health checks.
 */
package com.lc.ibps.cloud.extend;

import com.ecwid.consul.v1.ConsulClient;

import javax.annotation.Resource;

import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CustomZuulConfig {

    @Resource
    ZuulProperties zuulProperties;

    @Resource
    ServerProperties server;

    @Resource
    ConsulClient consulClient;

    @Bean
    public CustomRouteLocator routeLocator() {
        // The servlet prefix becomes the servletPath that SimpleRouteLocator uses when matching
        // request paths.
        return new CustomRouteLocator(this.server.getServlet().getServletPrefix(), this.zuulProperties, consulClient);
    }
}
