/*
 * Exposes the configured gateway secret through a static getter. Spring calls the setter once
 * while creating the component bean, and the setter copies the value into a static field. A call
 * to the getter before that bean exists returns null.
 */
package com.lc.ibps.cloud.utils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * @Description:网关密钥, 取自配置 gateway.secret
 */
@Component
public class SecrectUtil {

    private static String gatewaySecretValue;

    /**
     * The placeholder has no default, so startup fails when gateway.secret is missing.
     */
    @Value("${gateway.secret}")
    public void setGatewaySecretValue(String value) {
        gatewaySecretValue = value;
    }

    public static String getGatewaySecretValue() {
        return gatewaySecretValue;
    }
}
