/*
 * Carries one OCR call's metrics (counts, summary code and message, step, source, timing and
 * status) as a mutable value object.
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
 * Lombok gives the builder an all-arguments constructor and no no-argument one. Equals and
 * hashCode use every field, so calling a setter changes the hash of an instance already held in a
 * hash-based set.
 */
@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class OcrSensorRecord implements Serializable {

    private String imageSource;
    /**图像数量*/
    private Integer imageNum;
    /**发票类型*/
    private String invoiceType;
    /**发票数量*/
    private Integer invoiceNum;
    /**摘要代码*/
    private String meleteCode;
    /**摘要描述*/
    private String meleteMessage;
    /**节点代码*/
    private Integer imageStep;
    /**OCR源*/
    private String recSource;

    /**图像请求开始时间*/
    private Date imageRequestTime;
    /**图像请求结束时间*/
    private Date imageResponseTime;
    /**花费时间*/
    private Integer spendTime;
    /**OCR结果返回方式*/
    private String resultResponseWay;

    /**识别状态*/
    private String recStatus;
}
