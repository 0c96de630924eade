/*
 * Post-route filter that stops the timing GatewayFilter started and, when enabled, writes one
 * access-log line per request. The line holds the start time, the serviceId from the
 * RequestContext, the URI, the request parameters (GET query values or the POST body), the
 * response body if it is JSON, and the elapsed milliseconds since "start_time". Reading the
 * response drains its data stream, so the bytes are put back into the context and the response can
 * still be sent. Last, it clears the RequestLocal entry set in ribbon proxy mode.
 */
package com.lc.ibps.cloud.gateway.filter;

import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StreamUtils;

public class GatewayPostFilter extends ZuulFilter {
    private static final Logger logger = LoggerFactory.getLogger(GatewayPostFilter.class);

    @Value("${logButton.request.button:'false'}")//请求响应参数开关
    private String requestButton;

    @Value("${logButton.request.parameterButton.request:'false'}")//请求日志参数输出开关
    private String parameterButtonReq;

    @Value("${logButton.request.parameterButton.response:'false'}")//响应日志参数输出开关
    private String parameterButtonRes;

    @Autowired
    private ApplicationConfig applicationConfig;

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        String ip = RequestUtil.getIpAddr(ctx.getRequest());
        String uri = ctx.getRequest().getRequestURI();

        //时间监控结束
        StopWatchUtil.stopAndPrint("zuul.filter." + uri);

        if (logger.isDebugEnabled()) {
            logger.debug("running gateway post filter.");
            logger.debug("request ip {}.", ip);
        }

        /*
         * 请求日志开关
         */
        //print log button
        if ("true".equalsIgnoreCase(requestButton)) {
            // Relies on GatewayFilter having stored "start_time"; the cast unboxes the stored
            // Long.
            long startTime = (long) ctx.get("start_time");
            String reqParams = "请求参数关闭";//request param
            //如果parameterButtonReq 为false 则reqParams为关闭
            if(!"false".equalsIgnoreCase(parameterButtonReq)){
                // GET方法请求参数输出
                if ("GET".equalsIgnoreCase(ctx.getRequest().getMethod())) {
                    // Any setting other than "false" (ignoring case) turns on parameter output.
                    // For GET each parameter keeps only its first value, so ?a=1&a=2 logs
                    // {"a":"1"}.
                    Map<String, String> rtnMap = converMap(ctx.getRequest().getParameterMap());
                    reqParams = String.valueOf(JSONObject.fromObject(rtnMap));

                }
                // POST方法请求参数输出
                if ("POST".equalsIgnoreCase(ctx.getRequest().getMethod())) {
                    //Stream类型需要使用流的方式
                    BufferedReader br = null;
                    try {
                        br = new BufferedReader(new InputStreamReader(ctx.getRequest().getInputStream(), "UTF-8"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    String line = null;
                    // POST body lines are joined without separators, so a multi-line body is
                    // logged as one line; methods other than GET and POST keep the placeholder
                    // text.
                    StringBuilder sb = new StringBuilder();
                    try {
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    reqParams = sb.toString();
                }
            }

            String resParams = "返回参数关闭";//response param
            //如果parameterButtonRes 为false 则resParams为关闭
            if(!"false".equalsIgnoreCase(parameterButtonRes)){
                //响应日志输出response log
                InputStream inputStream = RequestContext.getCurrentContext().getResponseDataStream();
                try {

                    // Copying drains the response data stream, so the next line puts an equal
                    // stream back; without it the body would already be used up for sending.
                    byte[] bytes = StreamUtils.copyToByteArray(inputStream);
                    //读过之后流会关闭，需要重新复制流
                    RequestContext.getCurrentContext().setResponseDataStream(new ByteArrayInputStream(bytes));
                    Object zuulResponse = ctx.get("zuulResponse");
                    // Without a zuulResponse in the context the placeholder text stays; the
                    // content type comes from the backend response headers.
                    if(zuulResponse != null){
                        ClientHttpResponse resp = (ClientHttpResponse) zuulResponse;
                        MediaType contentType = resp.getHeaders().getContentType();
                        String type = contentType == null ? null : contentType.getType();
                        String subType = contentType == null ? null : contentType.getSubtype();
                        // Only application/json is logged as text, and parameters such as charset
                        // are ignored. So application/json;charset=UTF-8 qualifies, while
                        // application/xml or text/html log a fixed note instead.
                        if ("application".equals(type)) {
                            if ("json".equals(subType)) {//判断是json数据在输出，其余的过滤
                                resParams = new String(bytes, "UTF-8");
                            } else {
                                resParams = "非json数据，不输出";
                            }
                        } else {
                            resParams = "非json数据，不输出";
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Elapsed time runs from GatewayFilter's start to now, so it includes this filter's
            // own reading of request and response.
            logger.info("【requestTime】:{} --- 【modules】:{} --- 【URL】:{} --- 【request parameter】:{} --- 【response parameter】:{} --- 【resTime】:{}ms", new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(startTime), ctx.get("serviceId"), uri, reqParams, resParams, (System.currentTimeMillis() - startTime));
        }
        // Removal mirrors GatewayFilter's set under the same ribbon proxy condition, so the stored
        // IP does not outlive the request.
        if (applicationConfig.isRibbonProxy()) {
            // 清理当前请求的本地变量
            RequestLocal.remove();
        }

        return null;
    }


    /**
     * Reads the whole stream in 1 KB chunks and decodes the bytes as UTF-8.
     */
    private String read(InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return result.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * 转换参数类型
     *
     * @param paramMap
     * @return
     */
    public Map<String, String> converMap(Map<String, String[]> paramMap) {
        Map<String, String> rtnMap = new HashMap<>();
        for (String key : paramMap.keySet()) {
            // Takes index 0 of each value array, so every key keeps only its first value.
            rtnMap.put(key, paramMap.get(key)[0]);
        }
        return rtnMap;
    }

    @Override
    public boolean shouldFilter() {
        return true;
    }

    @Override
    public int filterOrder() {
        // Integer.MIN_VALUE puts this filter ahead of post filters with a higher order.
        return Integer.MIN_VALUE;
    }

    @Override
    public String filterType() {
        return "post";
    }
}
