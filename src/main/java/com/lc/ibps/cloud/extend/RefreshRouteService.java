/*
 * Asks the gateway to rebuild its routes by publishing a RoutesRefreshedEvent built on the
 * application's RouteLocator. Only the event is published here; listeners of the event decide what
 * happens to the routes.
 */
package com.lc.ibps.cloud.extend;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.netflix.zuul.RoutesRefreshedEvent;
import org.springframework.cloud.netflix.zuul.filters.RouteLocator;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * @Description:刷新路由, 路由在下一次请求时由CustomRouteLocator重新加载
 */
@Service
public class RefreshRouteService {

    @Autowired
    ApplicationEventPublisher publisher;

    @Autowired
    RouteLocator routeLocator;

    /**
     * publishEvent hands the event to its listeners, so any work they do runs inside this call.
     */
    public void refreshRoute() {
        publisher.publishEvent(new RoutesRefreshedEvent(routeLocator));
    }
}
