/*
 * Holds bill commit settings with built-in defaults, as a serializable bean with Lombok getters
 * and setters, so the allowed statuses and the enable flags apply unless they are overwritten.
 */
package com.calnelor.elephant.image.core.business.application.config.common.domain;

import com.calnelor.elephant.basecommon.enums.bill.ExtStatusEnum;
import com.calnelor.imagesaas.dict.BillDataStatus;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import lombok.Data;

@Data
public class BillCommitConfig implements Serializable{

    public BillCommitConfig() {
    }

    /**
     * Parallel to canStatusRemark: each position holds a status code and its description.
     */
    private List<String> canStatus = Arrays.asList(
            BillDataStatus._0.getCode(),
            BillDataStatus._2.getCode(),
            BillDataStatus._4.getCode(),
            BillDataStatus._6.getCode());

    private List<String> canStatusRemark = Arrays.asList(
            BillDataStatus._0.getDesc(),
            BillDataStatus._2.getDesc(),
            BillDataStatus._4.getDesc(),
            BillDataStatus._6.getDesc());

    /**
     * Parsed from the status code string into an Integer.
     */
    private Integer billCommitStatus = Integer.valueOf(BillDataStatus._3.getCode());

    private Integer extStatus = ExtStatusEnum.BEEN_SUBMITTED.getCode();

    /**
     * Left null by default, unlike the other status fields.
     */
    private Integer ticketCommitStatus = null;

    //是否允许提交0待与异常单据，1允许提交
    private Integer exceCommitEnable = 0;
    //是否允许提交0待与预警单据，1允许提交
    private Integer warnCommitEnable = 1;
    //是否调用验真推送服务
    private Integer sendEnable = 1;
    //是否调用验真推送服务
    private Integer sendTicketEnable = 1;

    //允许提交没有票的发票
    private Integer emptyCommitEnable = 1;

    /**
     * Extended-status codes are stored as strings, converted from their integer codes.
     */
    private List<String> updateStatusNotCheckExce = Arrays.asList(
            ExtStatusEnum.BEEN_CANCELLED.getCode().toString(),
            ExtStatusEnum.DELETE_SUCCESS.getCode().toString()
    );

    //已发送状态下允许票据重复发送
    private Integer repeatCommitEnable = 0;
}
