/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.query.export;

import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.NameMapping;

import java.util.List;
import java.util.Map;

import lombok.Data;

/** The main query of an export with its column titles, and a query and titles per to-many relation. */
@Data
public class ExportCmdQuery {
    private ExpRel mainQuery;
    private List<NameMapping> mainMapping;
    private Map<String, ExpRel> subQuery;
    private Map<String, List<NameMapping>> subMapping;
}
