/*
 * Holds one image's bill recognition result with its tenant, batch, scanner and bill type;
 * Lombok's @Data generates accessors, equals, hashCode and toString.
 */
package com.calnelor.elephant.image.core.expand.bean;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

@Data
public class BillRecogBean {


    private Long imageId;

    private Long tenantId;

    private String batchNo;

    private Long scanUserId;

    private String scanUserName;

    private Integer isPublic;

    private String billTypeCode;

    private JSONObject recogInfo;

}
