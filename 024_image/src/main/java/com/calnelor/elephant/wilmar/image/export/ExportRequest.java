package com.calnelor.elephant.wilmar.image.export;

import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;

import java.util.List;

import lombok.Data;

/**
 * What to export: the chosen ids, or else the rows matching the search conditions.
 */
@Data
public class ExportRequest {
    /**
     * The picked ids; the conditions below apply only when none are picked.
     */
    private List<Long> ids;
    private List<FieldCondition> fieldConditions;
}
