/*
 * Header of an uploaded bill, with the seller and the purchaser each given by number, tax number,
 * name, contact and bank. Amounts are strings. cooperateFlag, configurationMethod,
 * configurationStatus and conflictStatus are the only Integer fields. OpenapiJobsTest sends only
 * the party numbers and expects tax numbers and the purchaser name to be filled in before queuing.
 */
package com.calnelor.bigproject.openapi.client.model;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;

/** 结算单主信息; status 0 作废, 1 上传. */
@Data
public class SalesBillMain {
    private String salesbillNo;
    private String salesbillType;
    /**
     * A string here, though UploadBillMsg.status is an Integer.
     */
    private String status;
    private String amountWithTax;
    private String taxAmount;
    private String createUser;
    private String farmerCooperative;
    private String noCertification;
    private Integer cooperateFlag;
    private Integer configurationMethod;
    private Integer configurationStatus;
    private String conflictBillNo;
    private Integer conflictStatus;
    /**
     * Untyped JSON objects, unchecked at binding.
     */
    private List<JSONObject> invoiceInformation;
    private String orgId;
    private String sellerNo;
    private String sellerTaxNo;
    private String sellerName;
    private String sellerTel;
    private String sellerAddress;
    private String sellerBankName;
    private String sellerBankAccount;
    private String purchaserNo;
    private String purchaserId;
    private String purchaserTaxNo;
    private String purchaserName;
    private String purchaserTel;
    private String purchaserAddress;
    private String purchaserBankName;
    private String purchaserBankAccount;
}
