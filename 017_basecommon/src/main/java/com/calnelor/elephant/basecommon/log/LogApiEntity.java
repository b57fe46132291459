/*
 * Plain record of one API call; Lombok @Data generates accessors, equals, hashCode and toString,
 * and the fields hold tenant and document identifiers, method details, request and response text,
 * error detail, timing, parties and Integer status flags.
 */
package com.calnelor.elephant.basecommon.log;

import java.util.Date;

import lombok.Data;

/**
 * 接口调用日志，由LogAspect发往 imageApiLogQueue
 */
@Data
public class LogApiEntity {

    private Long tenantId;
    private String number;
    private String billCode;
    private String invoiceNo;
    private String invoiceCode;
    private String methodCode;
    private String methodName;
    private String methodDescription;
    private String methodUrl;
    private String methodType;
    private String params;
    private String result;
    private String exceptionDetail;
    private String executionTime;
    private String sender;
    private String receiver;
    private String systemType;
    private Integer isRetry;
    private Integer isSuccess;
    private Integer isSuccessful;
    private String createUser;
    private Date createTime;
}
