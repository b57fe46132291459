/*
 * Holds entity codes passed to loadByCode; the operation log service loads its entity class with
 * the first.
 */
package com.calnelor.elephant.wilmar.image.core.constants;

public interface EntityConstant {

    /**
     * 票据操作日志EntityCode
     */
    String BILL_OPERATION_LOG = "billOperationLog";

    /**
     * 异常状态监控EntityCode
     */
    String EXCEPTION_MONITOR = "exceptionMonitor";
}
