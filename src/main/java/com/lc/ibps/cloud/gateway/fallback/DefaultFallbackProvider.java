/*
 * Supplies the gateway's fallback response for a failed route. Zuul asks getRoute which routes
 * this provider covers, and calls fallbackResponse when a routed call fails. That method may log
 * the failure, then returns a made-up response. The response reports HTTP 200 with a JSON content
 * type. Its body carries the UNAVAILABLE_SERVICE state plus the route and the cause message, so
 * clients learn of the outage from the payload rather than from the status.
 */
package com.lc.ibps.cloud.gateway.fallback;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.entity.APIResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.netflix.zuul.filters.route.FallbackProvider;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpResponse;

public class DefaultFallbackProvider implements FallbackProvider {
    private static Logger logger = LoggerFactory.getLogger(DefaultFallbackProvider.class);
	/**
	 * Wildcard route; the setter's doc says "*" covers every microservice.
	 */
	private static final String DEFAULT_ROUTE = "*";
	private String route;
    @Value("${logButton.exception.button}")//异常日志开关
    private String exceptionButton;
	/**
	 * route：熔断的微服务 ｜ *：全部微服务
	 * @param route
	 */
	public void setRoute(String route) {
		this.route = route;
	}

	@Override
	public String getRoute() {
		// A blank or never-set route is replaced by "*" and stored, so from then on this provider
		// covers all routes.
		if(StringUtil.isBlank(route)){
			route = DEFAULT_ROUTE;
		}
		logger.debug("route = {}.", route);
		return route;
	}

	@Override
	public ClientHttpResponse fallbackResponse(String route, Throwable cause) {
	    logger.debug("cause is {}null.", cause==null?"":"not ");
		logger.debug("服务【{}】不可用", route, cause);
        // Only the exact lowercase string "true" turns on error logging; "TRUE" or "1" do not.
        if("true".equals(exceptionButton)){
            logger.error("【time】：{} --- 【不可用服务】：{} ---  【exceptionType】：{} --- 【exception】：{}", new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(new Date()), route, cause==null?null:cause.getClass().getName(), cause==null?null:cause.getMessage());
        }
		return new ClientHttpResponse() {
			@Override
			public HttpStatus getStatusCode() throws IOException {
				// Status stays 200 even for an unavailable service; the failure shows only in the
				// state code in the body.
				return HttpStatus.OK;
			}

			@Override
			public int getRawStatusCode() throws IOException {
				return this.getStatusCode().value();
			}

			@Override
			public String getStatusText() throws IOException {
				return this.getStatusCode().getReasonPhrase();
			}

			@Override
			public void close() {
			}

			@Override
			public InputStream getBody() throws IOException {
				APIResult<Object> result = new APIResult<>();
				result.setState(StateEnum.UNAVAILABLE_SERVICE.getCode());
				result.setCause("服务【" + route + "】不可用，" + (cause==null?"null":cause.getMessage()));
				// Each call builds a new stream from the UTF-8 bytes, so the body can be read more
				// than once; a null cause appears as the text null.
				return new ByteArrayInputStream(result.toString().getBytes("UTF-8"));
			}

			@Override
			public HttpHeaders getHeaders() {
				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
				return headers;
			}
		};
	}
}
