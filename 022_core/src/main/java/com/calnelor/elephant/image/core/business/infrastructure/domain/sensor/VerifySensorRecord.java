/*
 * Carries one verification call's metrics (verify type, invoice type and count, summary code and
 * message, step and timing) as a mutable value object. It lacks the OCR record's source and status
 * fields.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.sensor;

import java.io.Serializable;
import java.util.Date;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Any field not set on the builder stays null, including the Integer counts.
 */
@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class VerifySensorRecord implements Serializable {

    /**验证类型*/
    private String verifyType;
    /**发票类型*/
    private String invoiceType;
    /**发票数量*/
    private Integer invoiceNum;
    /**摘要代码*/
    private String taxCode;
    /**摘要描述*/
    private String taxMessage;
    /**节点代码*/
    private Integer imageStep;

    /**图像请求开始时间*/
    private Date imageRequestTime;
    /**图像请求结束时间*/
    private Date imageResponseTime;
    /**花费时间*/
    private Integer spendTime;
    /**OCR结果返回方式*/
    private String resultResponseWay;
}
