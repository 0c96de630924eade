/*
 * Spring configuration for the gateway that makes the rate-limit counter key depend on the HTTP
 * method, logs rate-limit storage errors, and registers Zuul fallback providers. There are eight
 * fallback beans, all built from DefaultFallbackProvider. Seven of them are tied to one service id
 * each through setRoute. Those ids match the route ids that CustomRouteLocator gives to services
 * discovered in Consul, so each provider answers when forwarding to its service fails.
 */
package com.lc.ibps.cloud.config;

import com.lc.ibps.cloud.gateway.fallback.DefaultFallbackProvider;
import com.marcosbarbero.cloud.autoconfigure.zuul.ratelimit.config.RateLimitKeyGenerator;
import com.marcosbarbero.cloud.autoconfigure.zuul.ratelimit.config.RateLimitUtils;
import com.marcosbarbero.cloud.autoconfigure.zuul.ratelimit.config.properties.RateLimitProperties;
import com.marcosbarbero.cloud.autoconfigure.zuul.ratelimit.config.repository.DefaultRateLimiterErrorHandler;
import com.marcosbarbero.cloud.autoconfigure.zuul.ratelimit.config.repository.RateLimiterErrorHandler;
import com.marcosbarbero.cloud.autoconfigure.zuul.ratelimit.support.DefaultRateLimitKeyGenerator;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.netflix.zuul.filters.Route;
import org.springframework.cloud.netflix.zuul.filters.route.FallbackProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class InitialConfigure {

    /**
     * Static logger shared by all three callbacks of the rate-limit error handler below.
     */
    private static Logger logger = LoggerFactory.getLogger(InitialConfigure.class);

    /*
     * 对相同URL按请求方法差异化限流
     * */
    @Bean
    public RateLimitKeyGenerator rateLimitKeyGenerator(RateLimitProperties properties, RateLimitUtils rateLimitUtils) {
        return new DefaultRateLimitKeyGenerator(properties, rateLimitUtils) {
            @Override
            public String key(HttpServletRequest request, Route route, RateLimitProperties.Policy policy) {
                // If the parent builds key K for a request, a GET becomes K:GET and a POST becomes
                // K:POST, so each method on the same URL keeps its own counter and limit.
                return super.key(request, route, policy) + ":" + request.getMethod();
            }
        };
    }

    /**
     * 限流异常处理
     */
    @Bean
    public RateLimiterErrorHandler rateLimitErrorHandler() {
        // All three callbacks only log the exception message and stack trace; the key and msg
        // arguments are not written to the log.
        return new DefaultRateLimiterErrorHandler() {
            @Override
            public void handleSaveError(String key, Exception e) {
                logger.error(e.getMessage(), e);
            }

            @Override
            public void handleFetchError(String key, Exception e) {
                logger.error(e.getMessage(), e);
            }

            @Override
            public void handleError(String msg, Exception e) {
                logger.error(e.getMessage(), e);
            }
        };
    }

    // 加入Zuul熔断策略
    @Bean
    public FallbackProvider routeZuulFallbackProvider() {
        // No setRoute call here, so this provider keeps whatever route DefaultFallbackProvider
        // starts with.
        return new DefaultFallbackProvider();
    }

    // 加入Zuul熔断策略
    @Bean
    public FallbackProvider routeOauthZuulFallbackProvider() {
        DefaultFallbackProvider routeZuulFallback = new DefaultFallbackProvider();
        routeZuulFallback.setRoute("cpis-basis-oauth2");
        return routeZuulFallback;
    }

    // 加入Zuul熔断策略
    @Bean
    public FallbackProvider routePlatformFallbackProvider() {
        DefaultFallbackProvider routeZuulFallback = new DefaultFallbackProvider();
        routeZuulFallback.setRoute("cpis-basis-platform");
        return routeZuulFallback;
    }

    // 加入Zuul熔断策略
    @Bean
    public FallbackProvider routeBusinessZuulFallbackProvider() {
        DefaultFallbackProvider routeZuulFallback = new DefaultFallbackProvider();
        routeZuulFallback.setRoute("cpis-basis-business");
        return routeZuulFallback;
    }

    // 加入Zuul熔断策略
    @Bean
    public FallbackProvider routeMsgZuulFallbackProvider() {
        DefaultFallbackProvider routeZuulFallback = new DefaultFallbackProvider();
        routeZuulFallback.setRoute("ibps-messageserver-provider");
        return routeZuulFallback;
    }

    // 加入Zuul熔断策略
    @Bean
    public FallbackProvider routeSocketZuulFallbackProvider() {
        DefaultFallbackProvider routeZuulFallback = new DefaultFallbackProvider();
        // This name also yields the module "provider", so it maps to the same path key as the
        // message server.
        routeZuulFallback.setRoute("ibps-socket-provider");
        return routeZuulFallback;
    }

    // 加入Zuul熔断策略
    @Bean
    public FallbackProvider routeFormZuulFallbackProvider() {
        DefaultFallbackProvider routeZuulFallback = new DefaultFallbackProvider();
        routeZuulFallback.setRoute("cpis-basis-form");
        return routeZuulFallback;
    }

    // 加入Zuul熔断策略
    @Bean
    public FallbackProvider routeBpmnZuulFallbackProvider() {
        DefaultFallbackProvider routeZuulFallback = new DefaultFallbackProvider();
        routeZuulFallback.setRoute("cpis-basis-bpmn");
        return routeZuulFallback;
    }
}
