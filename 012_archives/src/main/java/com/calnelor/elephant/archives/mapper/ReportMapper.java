/*
 * Declares how report requests become report domain objects; Spring exposes the implementation as
 * a bean.
 */
package com.calnelor.elephant.archives.mapper;

import com.calnelor.elephant.archives.client.dto.report.ReportRequest;
import com.calnelor.elephant.archives.client.dto.report.ReportStyleRequest;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.ReportOptions;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.ReportStyle;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(componentModel = "spring")
public interface ReportMapper {
    ReportOptions map(ReportRequest request);
    /**
     * smallType, enableStatus and businessType are left unset on ReportStyle, so callers must fill
     * them in themselves. The other matching properties are copied.
     */
    @Mappings({
            @Mapping(target = "smallType", ignore = true),
            @Mapping(target = "enableStatus", ignore = true),
            @Mapping(target = "businessType", ignore = true)
    })
    ReportStyle map(ReportStyleRequest reportStyleRequest);
}
