/*
 * First pre-route filter (order Integer.MIN_VALUE, always enabled); it prepares each request for
 * routing and for GatewayPostFilter. It stores the start time under "start_time" and starts a
 * stopwatch keyed "zuul.filter." + URI; the post filter reads both to report the duration. In
 * ribbon proxy mode it records the client IP in RequestLocal. It sets the "isSuccess" flag that
 * AccessTokenFilter needs, then adds headers to the proxied request with the gateway secret, the
 * client IP, the lowercase HTTP method and the matched route prefix.
 */
package com.lc.ibps.cloud.gateway.filter;

import cn.hutool.core.lang.UUID;

import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.cloud.utils.SecrectUtil;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;

public class GatewayFilter extends ZuulFilter {
    private static final Logger logger = LoggerFactory.getLogger(GatewayFilter.class);

    @Autowired
    private ApplicationConfig applicationConfig;

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        String ip = RequestUtil.getIpAddr(ctx.getRequest());
        String uri = ctx.getRequest().getRequestURI();
        //设置开始时间，获取到时间毫秒数
        long startTime = System.currentTimeMillis();
        ctx.set("start_time", startTime);
        if (logger.isDebugEnabled()) {
            logger.debug("running gateway filter.");
            logger.debug("request ip {}.", ip);
            logger.debug("request uri {}.", uri);
        }

        //时间监控开始
        StopWatchUtil.initAndStart(UUID.fastUUID().toString(true), Level.DEBUG, "zuul.filter." + uri, uri);

        // Set only in ribbon proxy mode; GatewayPostFilter removes it under the same condition.
        if (applicationConfig.isRibbonProxy()) {
            // 记录客户端IP到当前请求
            RequestLocalModel current = new RequestLocalModel();
            current.setIp(ip);
            RequestLocal.setCurrent(current);
        }

        ctx.setSendZuulResponse(true);
        ctx.setResponseStatusCode(200);

        // AccessTokenFilter runs only if this flag is true, so setting it here is what enables the
        // token check.
        ctx.set("isSuccess", true);

        //请求头设置
        ctx.addZuulRequestHeader("X-Authorization-gateway", SecrectUtil.getGatewaySecretValue());
        ctx.addZuulRequestHeader("X-Authorization-client", ip);
        ctx.addZuulRequestHeader("X-Authorization-method", ctx.getRequest().getMethod().toLowerCase());
        String attributeName="org.springframework.web.servlet.HandlerMapping.bestMatchingPattern";
        // Spring stores the route pattern that matched this request in this attribute; when it is
        // absent, the prefix header is sent as an empty string.
        String routeValue=Optional.ofNullable(ctx.getRequest().getAttribute(attributeName)).orElse("").toString();
        logger.debug("{}={}",attributeName,routeValue);

        //去掉bestMatchingPattern的后缀
        routeValue=routeValue.replace("/\\?","");
        logger.debug("{}={}",attributeName,routeValue);

        routeValue=routeValue.replace("/**","");
        logger.debug("{}={}",attributeName,routeValue);

        routeValue=routeValue.replace("/*","");
        logger.debug("{}={}",attributeName,routeValue);

        ctx.addZuulRequestHeader("X-Authorization-api-prefix", routeValue);

        return null;
    }

    @Override
    public boolean shouldFilter() {
        return true;
    }

    @Override
    public int filterOrder() {
        return Integer.MIN_VALUE;
    }

    @Override
    public String filterType() {
        return "pre";
    }
}
