package com.calnelor.elephant.archives.client.dto;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Conditions;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.EntityItem;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldSort;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.NameMapping;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A list request that carries an entity-engine condition query: page, conditions, sort, the
 * fields to return and their name mapping.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BaseConditionQueryRequest extends BaseRequest {
    /**
     * Callers send pageNo from 1, together with pageSize, e.g. 1 and 10.
     */
    private Integer pageNo;
    private Integer pageSize;
    private Conditions conditions;
    private List<FieldSort> sort;
    /**
     * entity picks the fields to return, and mapping gives their names.
     */
    private EntityItem entity;
    private List<NameMapping> mapping;
}
