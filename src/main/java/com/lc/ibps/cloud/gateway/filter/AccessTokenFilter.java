/*
 * Pre-route Zuul filter that requires an access token unless authorization or this check is
 * switched off, or the URI is on the ignore list. It runs after GatewayFilter (order MIN_VALUE +
 * 30 versus MIN_VALUE) and only while the "isSuccess" flag in the shared RequestContext is true.
 * It first passes the request to the CAS login step, then looks for a token in a header or query
 * parameter. A missing token stops routing with a 401 JSON body and sets "isSuccess" to false,
 * which later filters that check the flag use to skip.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.config.SSOConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AccessTokenFilter extends ZuulFilter {
    private static final Logger logger = LoggerFactory.getLogger(AccessTokenFilter.class);

    @Autowired
    private AuthorizationConfig authorizationConfig;

    @Autowired
    private SSOConfig ssoConfig;

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        HttpServletRequest request = ctx.getRequest();

        if (logger.isDebugEnabled()) {
            logger.debug("Running AccessTokenFilter.");
        }


        String uri = request.getRequestURI();

        logger.debug("AccessTokenFilter uri is {}.", uri);
        // Headers and parameters are collected and serialized for debug logging only; they play no
        // part in the decision.
        Enumeration<String> headers = request.getHeaderNames();
        Map<String, String> headerMap = new HashMap<>();
        while(headers.hasMoreElements()){
            String headerName = headers.nextElement();
            headerMap.put(headerName, request.getHeader(headerName));
        }
        logger.debug("AccessTokenFilter headers is {}.", JacksonUtil.toJsonString(headerMap));
        logger.debug("AccessTokenFilter paramters is {}.", JacksonUtil.toJsonString(request.getParameterMap()));



        //CAS 服务登录认证
        ssoConfig.getCasUserInfoAndRedirectFront(request,ctx,uri);


        /**
         * 不强制校验access token的时候，放行验证
         */
        if (!authorizationConfig.isEnable() || !authorizationConfig.isAccessTokenFilterEnable() || authorizationConfig.isIgnoreUrl(uri)) {
            // 不进行验证
            ctx.setSendZuulResponse(true);
            // The bypass path still sets the flag to true, so later filters run as for an accepted
            // token.
            ctx.setResponseStatusCode(200);
            ctx.set("isSuccess", true);
            return null;
        }

        // The X-Authorization-access_token header wins over the access_token parameter, and blank
        // values count as absent: header "" with parameter "abc" yields "abc", and both blank
        // yields null.
        String accessTokenHeader = request.getHeader("X-Authorization-access_token");
        String accessTokenParameter = request.getParameter("access_token");
        String accessToken = StringUtil.isBlank(accessTokenHeader) ? (StringUtil.isBlank(accessTokenParameter) ? null : accessTokenParameter) : accessTokenHeader;
        // Only the presence of a token is checked here; its value is not compared with anything in
        // this filter.
        if (null != accessToken) {
            // 验证通过
            ctx.setSendZuulResponse(true);
            ctx.setResponseStatusCode(200);
            ctx.set("isSuccess", true);
        } else {
            // 验证不通过
            ctx.setSendZuulResponse(false);
            // With setSendZuulResponse(false) the request is not routed to the backend, and this
            // status and body go straight to the client.
            ctx.setResponseStatusCode(401);
            //返回错误内容
            APIResult<Object> result = new APIResult<>();
            result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
            result.setCause("access token is not correct!");
            ctx.getResponse().setContentType("application/json;charset=UTF-8");
            ctx.setResponseBody(result.toString());
            ctx.set("isSuccess", false);
        }
        return null;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();

        // The filter is skipped when the flag is missing, null or false, so a request already
        // rejected earlier in the chain is not checked again.
        return ctx.containsKey("isSuccess") && null != ctx.get("isSuccess") && (Boolean) ctx.get("isSuccess");
    }

    @Override
    public int filterOrder() {
        return Integer.MIN_VALUE + 30;
    }

    @Override
    public String filterType() {
        return "pre";
    }

}
