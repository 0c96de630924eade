package com.lc.ibps.cloud.extend;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.agent.model.Check;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.netflix.zuul.filters.RefreshableRouteLocator;
import org.springframework.cloud.netflix.zuul.filters.SimpleRouteLocator;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.util.StringUtils;

/**
 * @Description:注册路由
 */
public class CustomRouteLocator extends SimpleRouteLocator implements RefreshableRouteLocator {

    /**
     *  默认日志记录
     */
    public static final Logger logger = LoggerFactory.getLogger(CustomRouteLocator.class);

    /**
     *  自定义ConsulClient
     */
    private ConsulClient consulClient;

    /**
     *  自定义ZuulProperties
     */
    private ZuulProperties zuulProperties;

    /**
     * The servlet path goes to SimpleRouteLocator. The properties are also kept here so that
     * locateRoutes can read the route prefix.
     */
    public CustomRouteLocator(String servletPath, ZuulProperties properties, ConsulClient consulClient) {
        super(servletPath, properties);
        this.zuulProperties = properties;
        this.consulClient = consulClient;
        logger.info("servletPath:{}", servletPath);
    }

    @Override
    public void refresh() {

        // doRefresh rebuilds the routing table by calling locateRoutes below.
        doRefresh();
    }

    @Override
    protected Map<String, ZuulProperties.ZuulRoute> locateRoutes() {
        LinkedHashMap<String, ZuulProperties.ZuulRoute> routesMap = new LinkedHashMap<String, ZuulProperties.ZuulRoute>();
        // The agent checks endpoint returns only the checks registered with the Consul agent this
        // client talks to.
        Response<Map<String, Check>> agentChecks = consulClient.getAgentChecks();
        Map<String, Check> serviceMap = agentChecks.getValue();
        // A set is used so that a service with several passing checks produces one route.
        Set<String> serviceNameSet = new HashSet<>();
        serviceMap.forEach((key, value) -> {
            // 获取服务注册状态
            Check.CheckStatus status = value.getStatus();
            if (status.equals(Check.CheckStatus.PASSING)) {
                // 获取服务名称
                String serviceName = value.getServiceName();
                serviceNameSet.add(serviceName);
            }
        });
        // serviceName转zuulRoute
        serviceNameSet.forEach(serviceName -> {
            // "cpis-basis-oauth2" splits into cpis, basis and oauth2, giving module oauth2. "a-b"
            // is skipped, and "w-x-y-z" uses y.
            String[] split = serviceName.split("-");
            // 服务名称不足三段时无法取得模块名称, 跳过
            if (split.length < 3) {
                return;
            }
            // 获取模块名称, 如cpis-basis-oauth2 模块名称为oauth2
            String moduleName = split[2];
            // 路由key以模块名称区分, 即 /oauth2/v3/**
            String key = "/" + moduleName + "/v3/**";
            // A null url routes by service id. stripPrefix removes /oauth2/v3 before forwarding,
            // so /oauth2/v3/user/get reaches the service as /user/get.
            String url = null;
            boolean stripPrefix = true;
            Boolean retryable = null;
            Set<String> sensitiveHeaders = new HashSet<>();
            // 排除网关服务, 网关服务不作为转发对象
            if (!"zuul".equals(moduleName)) {
                // The route id and the service id are both the full service name. Two services
                // with the same third segment share a key, so the one visited later in set order
                // replaces the other.
                routesMap.put(key, new ZuulProperties.ZuulRoute(serviceName, key, serviceName, url, stripPrefix, retryable, sensitiveHeaders));
            }
        });
        LinkedHashMap<String, ZuulProperties.ZuulRoute> zuulRouteMap = new LinkedHashMap<String, ZuulProperties.ZuulRoute>();
        for (Map.Entry<String, ZuulProperties.ZuulRoute> entry : routesMap.entrySet()) {
            String path = entry.getKey();
            // 判断前缀
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            if (StringUtils.hasText(this.zuulProperties.getPrefix())) {
                path = this.zuulProperties.getPrefix() + path;
                if (!path.startsWith("/")) {
                    path = "/" + path;
                }
            }
            zuulRouteMap.put(path, entry.getValue());
        }
        return zuulRouteMap;
    }
}
