package com.calnelor.bigproject.openapi.client.model;

import lombok.Data;

/** 获取供应商: by identifierNo, else by taxNo. */
@Data
public class GetSupplierDataRequest {
    /**
     * Consulted only when identifierNo is not given.
     */
    private String taxNo;
    private String identifierNo;
}
