/*
 * Base of the check chain elements, each identified by a code that other elements use to point at
 * it; it is serializable.
 */
package com.calnelor.elephant.basecommon.check.chain;

import java.io.Serializable;

/**
 * 检测链路元素：检测节点或运行条件，以code互相指向
 */
public abstract class CheckElement implements Serializable {

    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
