package com.calnelor.bigproject.in.core.model.domain;

import lombok.Data;

/** 结算单上传平台消息 (queue in.uploadBillQueue); json holds salesBillMain and salesBillDetails. */
@Data
public class UploadBillMsg {
    private String salesbillNo;
    /**
     * Integer here, while SalesBillMain carries status as the string "0" or "1".
     */
    private Integer status;
    private String salesbillType;
    private String sellerTaxNo;
    private String json;
}
