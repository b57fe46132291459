/*
 * One image list query: the target type and id, voucher filter and condition maps, requested
 * properties, archive type and paging.
 */
package com.calnelor.elephant.archives.client.dto.image;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * ImageListRequest
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ImageListRequest extends BaseRequest {
    private String type;
    private String id;
    private Map<String,Object> voucherFilter;
    private String archiveType;
    private Map<String,Object> conditions;
    private Map<String,Object> properties;
    /**
     * includeDescendants is a primitive boolean, so it is false whenever the JSON leaves it out.
     */
    private boolean includeDescendants;
    private Integer pageNo;
    private Integer pageSize;
}
