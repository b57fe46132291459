/*
 * Mutable Lombok holder; result is untyped, so callers cast or convert it.
 */
package com.calnelor.elephant.basecommon.system.bireport;

import lombok.Data;

/**
 * BI接口返回：code为"000000"时成功，result为数据
 */
@Data
public class BiResponse {
    private String code;
    private String msg;
    private Object result;
}
