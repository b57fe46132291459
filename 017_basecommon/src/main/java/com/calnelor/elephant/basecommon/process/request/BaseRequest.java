package com.calnelor.elephant.basecommon.process.request;

import javax.validation.ValidationException;

import lombok.Data;

/**
 * 请求基类
 */
@Data
public class BaseRequest {

    /**
     * 请求标识
     */
    private String rid;

    /**
     * 请求自身的校验，默认全部通过
     *
     * @throws ValidationException 校验异常
     */
    public void check() throws ValidationException {
    }
}
