/*
 * Sends a CAS-authenticated browser back to the front end with its user name and module. The
 * property cas.oauth2.enable must be "open" and the request must carry a CAS principal. When the
 * given uri also contains "openSSO", the method stops Zuul forwarding on the given RequestContext.
 * It then redirects the response to front.clientUrl with the Base64-then-URL-encoded user name and
 * the module parameter. Any failure is logged, and the request is otherwise left untouched.
 */
package com.lc.ibps.cloud.config;

import com.lc.ibps.base.core.util.EnvUtil;
import com.netflix.zuul.context.RequestContext;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * @Description:单点登录
 */
@Configuration
public class SSOConfig {

    /**
     * Both property lookups in this class go through EnvUtil against this environment.
     */
    @Autowired
    private Environment env;

    private static Logger logger = LoggerFactory.getLogger(SSOConfig.class);

    /**
     * 单点登录拿到用户信息,携带编码后的用户名与模块重定向到前端
     *
     * @param request
     * @param ctx
     * @param uri
     */
    public final void getCasUserInfoAndRedirectFront(HttpServletRequest request, RequestContext ctx,
            String uri) {
        String userName = "";
        String cas_enable_key = "cas.oauth2.enable";
        String cas_enable_value = EnvUtil.getProperty(env, cas_enable_key, String.class);

        // A missing property gives null, which fails this check just like any value other than
        // "open", so the whole method does nothing.
        if ("open".equals(cas_enable_value)) {
            try {
                logger.info("准备开始验证单点登录. . .");
                HttpServletResponse response = ctx.getResponse();
                // A principal of another type throws ClassCastException here, which the outer
                // catch only logs.
                AttributePrincipalImpl user = (AttributePrincipalImpl) request.getUserPrincipal();
                if (null != user) {
                    userName = user.getName();
                    logger.info("user:=>{}", user.getName());
                    // This is a substring test, so any uri containing "openSSO" anywhere triggers
                    // the redirect.
                    if (uri.indexOf("openSSO") != -1) {
                        try {
                            // Without this, Zuul would still forward the request to the backend on
                            // top of the redirect written below.
                            ctx.setSendZuulResponse(false);//是否路由转发
                            ctx.setResponseStatusCode(401);
                            String client_url_key = "front.clientUrl";
                            String client_url_value = EnvUtil.getProperty(env, client_url_key, String.class);
                            // Standard Base64 of the UTF-8 bytes, URL-encoded, so "admin" becomes "YWRtaW4%3D".
                            String encodeName = URLEncoder.encode(Base64.getEncoder().encodeToString(userName.getBytes("UTF-8")), "UTF-8");
                            //url拼接模块id,用于左侧展开树
                            Enumeration<String> pNames = request.getParameterNames();
                            // This loop only writes each request parameter to the debug log and
                            // changes nothing.
                            while (pNames.hasMoreElements()) {
                                String name = pNames.nextElement();
                                String value = request.getParameter(name);
                                logger.debug("请求参数=>{} = {}", name, value);
                            }
                            // String.valueOf turns a missing parameter into the text "null", so
                            // the redirect then carries module=null.
                            String module = URLEncoder.encode(String.valueOf(request.getParameter("module")), "UTF-8");
                            response.sendRedirect(
                                    client_url_value + "?encodeName=" + encodeName + "&module="
                                            + module);
                            logger.info("结束验证单点登录. . .");
                        } catch (IOException e) {
                            // An IOException from encoding or redirecting goes to standard error
                            // only, not the logger, and does not reach the outer catch.
                            e.printStackTrace();
                        }
                    }
                } else {
                    logger.info("user:=>用户名为空. .. ");
                }
            } catch (Exception e) {
                // Only the localized message is logged, without the stack trace.
                logger.error("user:=>{}", e.getLocalizedMessage());
            }
        }
    }
}
