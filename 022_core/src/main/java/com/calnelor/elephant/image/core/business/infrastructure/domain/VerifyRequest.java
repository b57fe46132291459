package com.calnelor.elephant.image.core.business.infrastructure.domain;

import java.io.Serializable;
import lombok.Data;

@Data
public class VerifyRequest implements Serializable {

    /**
     *  发票号码/收据代码
     */
    private String invoiceNo;
    /**
     *  发票代码/条据号
     */
    private String invoiceCode;
    /**
     *  发票开票日期、收据开票时间
     */
    private String paperDrewDate;
    /**
     * 不含税金额 发票特有
     */
    private String amountWithoutTax;
    /**
     *  金额（仅航空行程单特有）
     */
    private String amount;
    /**
     * 校验码 后六位(京CP图)及180条据
     */
    private String checkCode;
    /**
     * 销方信息  识别到的才校验
     */
    private String sellerTaxNo;
    /**
     * 消费金额 隐藏的
     */
    private String amountWithTax;
    /**
     * 序列号
     */
    private String serialNo;
    /**
     * 电子客票号
     */
    private String eticketNo;
    /**
     * 乘机人
     */
    private String nameOfPassenger;
    /**
     * 金额
     */
    private String total;
    /**
     * OFD 不为空  不能使用 loccation
     */
    private String ofdEncode;
    /**
     * 图片类型
     */
    private String type;
    /**
     * 租户编码
     */
    private String tenantCode;
    /**
     * 基础档案编号
     */
    private String customerNo;
    /**
     * PDF 不为空 不能使用 location
     */
    private String pdfEncode;
}
