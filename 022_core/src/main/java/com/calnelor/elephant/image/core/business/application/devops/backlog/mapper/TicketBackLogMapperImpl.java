/*
 * Implements the mapper as a Spring component. It copies ticket fields one by one into a fresh
 * BackLog, then calls the interface's default afterMapper hook so the image's extension fields
 * take effect. Callers get this bean by injecting TicketBackLogMapper.
 */
package com.calnelor.elephant.image.core.business.application.devops.backlog.mapper;

import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BackLog;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Image;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Ticket;

import org.springframework.stereotype.Component;

@Component
public class TicketBackLogMapperImpl implements TicketBackLogMapper{

    @Override
    public BackLog mapper(Ticket ticket, Image image) {
        // A null ticket yields null, and the image hook is skipped, so no BackLog is ever built
        // from the image alone.
        if ( ticket == null ) {
            return null;
        }

        // id, createTime and updateTime are never set here, which matches the ignored targets in
        // the interface.
        BackLog backLog = new BackLog();

        // The ticket's bill type code fills both billEntityCode here and billTypeCode below.
        backLog.setBillEntityCode( ticket.getBillTypeCode() );
        backLog.setBillCode( ticket.getBillCode() );
        backLog.setInvoiceNo( ticket.getInvoiceNo() );
        backLog.setInvoiceCode( ticket.getInvoiceCode() );
        backLog.setTenantId( ticket.getTenantId() );
        backLog.setTenantCode( ticket.getTenantCode() );
        backLog.setCreateUserId( ticket.getCreateUserId() );
        backLog.setUpdateUserId( ticket.getUpdateUserId() );
        backLog.setCreateUserName( ticket.getCreateUserName() );
        backLog.setUpdateUserName( ticket.getUpdateUserName() );
        backLog.setDeleteFlag( ticket.getDeleteFlag() );
        backLog.setBatchNo( ticket.getBatchNo() );
        backLog.setRemark( ticket.getRemark() );
        backLog.setBillTypeCode( ticket.getBillTypeCode() );
        backLog.setSerialNumber( ticket.getSerialNumber() );
        backLog.setInvoiceType( ticket.getInvoiceType() );
        backLog.setScanUserId( ticket.getScanUserId() );
        backLog.setScanUserName( ticket.getScanUserName() );
        backLog.setScanTime( ticket.getScanTime() );
        backLog.setPurchaserTaxNo( ticket.getPurchaserTaxNo() );
        backLog.setPurchaserName( ticket.getPurchaserName() );
        backLog.setSellerTaxNo( ticket.getSellerTaxNo() );
        backLog.setSellerName( ticket.getSellerName() );
        backLog.setAmountWithTax( ticket.getAmountWithTax() );
        backLog.setAmountWithoutTax( ticket.getAmountWithoutTax() );
        backLog.setTaxAmount( ticket.getTaxAmount() );
        backLog.setInvoiceDate( ticket.getInvoiceDate() );
        // areaId is stored in its string form only when present, for example 42 becomes "42". A
        // null stays null instead of becoming the text "null" that String.valueOf would produce.
        if ( ticket.getAreaId() != null ) {
            backLog.setAreaId( String.valueOf( ticket.getAreaId() ) );
        }
        backLog.setAreaCode( ticket.getAreaCode() );
        backLog.setAreaName( ticket.getAreaName() );
        // These ext values are provisional, because afterMapper overwrites all ten whenever an
        // image is supplied.
        backLog.setExt1( ticket.getExt1() );
        backLog.setExt2( ticket.getExt2() );
        backLog.setExt3( ticket.getExt3() );
        backLog.setExt4( ticket.getExt4() );
        backLog.setExt5( ticket.getExt5() );
        backLog.setExt6( ticket.getExt6() );
        backLog.setExt7( ticket.getExt7() );
        backLog.setExt8( ticket.getExt8() );
        backLog.setExt9( ticket.getExt9() );
        backLog.setExt10( ticket.getExt10() );
        backLog.setAreasId(ticket.getAreasId());
        // Must remain the last step so the image's extension values win over the ticket's. Moving
        // it before the ext copies would reverse that precedence.
        afterMapper( backLog, image );

        return backLog;
    }
}
