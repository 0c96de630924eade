/*
 * Status codes the gateway puts in the state field of its JSON replies, one per refusal or failure
 * case.
 */
package com.lc.ibps.api.base.constants;

/**
 * @Description:返回状态码
 */
public enum StateEnum {

    /**
     * access token 不正确
     */
    ILLEGAL_TOKEN(6020101),

    /**
     * 服务不可用
     */
    UNAVAILABLE_SERVICE(6020201);

    private final int code;

    StateEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
