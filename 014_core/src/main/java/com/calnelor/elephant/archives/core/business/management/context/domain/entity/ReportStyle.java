/*
 * The fields that identify a report style: small type, business type, number, name, enable status
 * and id. As a BaseRequest it can be passed where requests are expected.
 */
package com.calnelor.elephant.archives.core.business.management.context.domain.entity;

import com.calnelor.elephant.archives.core.business.enums.StyleSmallTypeEnum;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.dict.UniteIsEnable;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * ReportStyle
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ReportStyle extends BaseRequest {
    private StyleSmallTypeEnum smallType;
    private BusinessType businessType;
    private String biNo;
    private String name;
    private UniteIsEnable enableStatus;
    /**
     * Boxed Long, so it can be null when no id is set. Equality also compares the BaseRequest
     * fields.
     */
    private Long id;
}
