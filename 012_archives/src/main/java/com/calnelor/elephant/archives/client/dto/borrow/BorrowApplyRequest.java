/*
 * A borrow application with its period, type, original and current flow numbers, and tenant. It
 * also carries the borrower's name, code and contact details, the reason, content, file type and a
 * remark.
 */
package com.calnelor.elephant.archives.client.dto.borrow;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * BorrowApplyRequest
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BorrowApplyRequest extends BaseRequest {
    private Long applyEndTime;
    private Long applyStartTime;
    private Integer type;
    private String origFlowNo;
    private Long tenantId;
    private String borrowUserName;
    private String flowNo;
    private String borrowUserCode;
    private String companyName;
    private String departmentName;
    private String borrowPhone;
    private String borrowMail;
    private String position;
    private String reason;
    private String content;
    private String fileType;
    private String remark;
    /**
     * ext carries extra free-form properties as a string-keyed map and stays null unless set.
     */
    private Map<String,Object> ext;
}
