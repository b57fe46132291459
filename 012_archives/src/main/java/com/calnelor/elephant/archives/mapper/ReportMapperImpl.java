/*
 * Implements ReportMapper with plain property copies, returning null for a null request. Each call
 * builds a new object, so callers never share a result.
 */
package com.calnelor.elephant.archives.mapper;

import com.calnelor.elephant.archives.client.dto.report.ReportRequest;
import com.calnelor.elephant.archives.client.dto.report.ReportStyleRequest;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.ReportOptions;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.ReportStyle;

import org.springframework.stereotype.Component;

@Component
public class ReportMapperImpl implements ReportMapper {

    /**
     * Copies resourceId, smallType and operateType unchanged.
     */
    @Override
    public ReportOptions map(ReportRequest request) {
        if ( request == null ) {
            return null;
        }

        ReportOptions reportOptions = new ReportOptions();

        reportOptions.setResourceId( request.getResourceId() );
        reportOptions.setSmallType( request.getSmallType() );
        reportOptions.setOperateType( request.getOperateType() );

        return reportOptions;
    }

    /**
     * Copies only rid, id, name and biNo. smallType, enableStatus and businessType keep whatever a
     * new ReportStyle holds, as the interface's ignore rules require.
     */
    @Override
    public ReportStyle map(ReportStyleRequest request) {
        if ( request == null ) {
            return null;
        }

        ReportStyle reportStyle = new ReportStyle();

        reportStyle.setRid( request.getRid() );
        reportStyle.setId( request.getId() );
        reportStyle.setName( request.getName() );
        reportStyle.setBiNo( request.getBiNo() );

        return reportStyle;
    }
}
