package com.calnelor.bigproject.in.core.model.domain;

import lombok.Data;

/** 结算单处理结果, returned to the integration platform (queue in.settlementResultSapQueue). */
@Data
public class SettlementResultMsg {
    /**
     * A void of an unknown bill is answered with rtype S.
     */
    private String salesbillNo;
    private String salesbillType;
    private String status;
    private String rtype;
    private String rmsg;
}
