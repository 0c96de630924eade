/*
 * Exposes an actuator web endpoint with id "reload". A read operation on it calls
 * RefreshRouteService.refreshRoute and returns a fixed confirmation text.
 */
package com.lc.ibps.cloud.extend;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.endpoint.web.annotation.WebEndpoint;
import org.springframework.cloud.netflix.zuul.web.ZuulHandlerMapping;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * @Description:actuator
 */
@Component
@WebEndpoint(id = "reload")
public class ZuulEndPoint {

    @Autowired
    RefreshRouteService refreshRouteService;

    @Autowired
    ZuulHandlerMapping zuulHandlerMapping;

    @ReadOperation
    @RequestMapping(produces = "text/html;charset=UTF-8")
    public String refresh() {
        // The fixed message below is returned whenever refreshRoute returns normally, whatever
        // routes it produced.
        refreshRouteService.refreshRoute();
        return "Route reload succeeded!!!";
    }
}
