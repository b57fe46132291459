/*
 * Body of updateCentralUser, naming the company by companyNo only.
 */
package com.calnelor.bigproject.openapi.client.model;

import lombok.Data;

/** 中心用户信息. */
@Data
public class UpdateCentralUserRequest {
    private String companyNo;
}
