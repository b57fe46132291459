/*
 * Mutable holder of one call's identifiers and outcome; Lombok @Data adds accessors, and the
 * explicit constructor stops Lombok generating any other, so every instance needs the five
 * identifiers.
 */
package com.calnelor.elephant.basecommon.log;

import com.calnelor.elephant.basecommon.enums.log.IsSuccessEnum;

import lombok.Data;

/**
 * 一次LogApi调用的业务标识，由被调方法放入MyThreadLocal，LogAspect取出写入日志
 */
@Data
public class MainHeader {

    private Long tenantId;
    private String number;
    private String billCode;
    private String invoiceNo;
    private String invoiceCode;
    private String methodUrl;
    /**
     * Defaults to SUCCESS and stays so unless fail or the setter changes it. methodUrl is left
     * null by the constructor and is set through its setter.
     */
    private IsSuccessEnum isSuccess = IsSuccessEnum.SUCCESS;
    private String result;
    private String errorMessage;

    public MainHeader(Long tenantId, String number, String billCode, String invoiceNo, String invoiceCode) {
        this.tenantId = tenantId;
        this.number = number;
        this.billCode = billCode;
        this.invoiceNo = invoiceNo;
        this.invoiceCode = invoiceCode;
    }

    /**
     * 标记调用失败（未抛异常时），日志以errorMessage和result代替返回值
     */
    public void fail(String errorMessage, String result) {
        this.isSuccess = IsSuccessEnum.FAIL;
        this.errorMessage = errorMessage;
        this.result = result;
    }
}
