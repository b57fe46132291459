/*
 * Runs invoice archive lookups against the INVOICE entity. One query turns the filled-in fields of
 * an Invoice filter into conditions; another fetches invoices by an id list and maps the rows into
 * TicketInvoiceEntity objects. Both hand the built request to the injected EntityServiceWrapper,
 * which is the only state they share. The class plugs into AbstractArchiveService by reporting the
 * TICKET_INVOICE archive type and returning archive maps unchanged.
 */
package com.calnelor.elephant.archives.core.business.management.context.service.impl;

import com.calnelor.elephant.archives.core.business.entity.TicketInvoiceEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.Invoice;
import com.calnelor.elephant.archives.core.business.management.context.service.AbstractArchiveService;
import com.calnelor.elephant.archives.core.business.management.context.service.InvoiceTicketService;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class InvoiceTicketServiceImpl extends AbstractArchiveService
        implements InvoiceTicketService{

    @Override
    public List<Map<String, Object>> listInvoices(Invoice invoice) {
        RequestBuilder builder = new RequestBuilder();
        if (CollectionUtils.isNotEmpty(invoice.getTypes())){
            builder.field("type", ConditionOp.in, invoice.getTypes());
        }
        if (CollectionUtils.isNotEmpty(invoice.getDrewDates())){
            // With exactly two dates, either end may be null to leave that side open, and both
            // bounds are strict: [100, 200] keeps only dates 101 to 199.
            if (invoice.getDrewDates().size() == 2){
                // Elements must be Long; any other type fails here.
                Long start = invoice.getDrewDates().get(0), end = invoice.getDrewDates().get(1);
                if (null != start){
                    builder.field("paper_drew_date", ConditionOp.gt, start);
                }
                if (null != end){
                    builder.field("paper_drew_date", ConditionOp.lt, end);
                }
            } else {
                // Any size other than two, whether one or three or more, uses only the first
                // element as a strict lower bound and ignores the rest.
                Long start = invoice.getDrewDates().get(0);
                if (null != start){
                    builder.field("paper_drew_date", ConditionOp.gt, start);
                }
            }
        }
        if (StringUtils.isNotBlank(invoice.getPurchaserName())){
            builder.field("purchaser_name", ConditionOp.like, invoice.getPurchaserName());
        }
        if (StringUtils.isNotBlank(invoice.getPurchaserTaxNo())){
            builder.field("purchaser_tax_no", ConditionOp.like, invoice.getPurchaserTaxNo());
        }
        if (StringUtils.isNotBlank(invoice.getSellerName())){
            builder.field("seller_name", ConditionOp.like, invoice.getSellerName());
        }
        if (StringUtils.isNotBlank(invoice.getSellerTaxNo())){
            builder.field("seller_tax_no", ConditionOp.like, invoice.getSellerTaxNo());
        }
        if (CollectionUtils.isNotEmpty(invoice.getCheckStatus())){
            builder.field("check_status", ConditionOp.in, invoice.getCheckStatus());
        }
        if (CollectionUtils.isNotEmpty(invoice.getInvoiceStatus())){
            builder.field("invoice_status", ConditionOp.in, invoice.getInvoiceStatus());
        }

        return entityServiceWrapper.findAllByCondition(EntityEnum.INVOICE, builder.build());
    }

    @Override
    protected ArchivesTypeEnum typeEnum() {
        return ArchivesTypeEnum.TICKET_INVOICE;
    }

    @Override
    public List<TicketInvoiceEntity> listInvoices(List<Long> ids) {
        RequestBuilder builder = new RequestBuilder();
        builder.field("id", ConditionOp.in, ids);
        return ToMapConverter.map2entity(entityServiceWrapper.findAllByCondition(EntityEnum.INVOICE, builder.build()), TicketInvoiceEntity.class);
    }

    @Override
    public Map<String, Object> archivesBusinessFilter(Map<String, Object> archiveMap) {
        return archiveMap;
    }

    private static final Logger log = LoggerFactory.getLogger(InvoiceTicketServiceImpl.class);
    private final EntityServiceWrapper entityServiceWrapper;

    /**
     * This single constructor lets Spring inject the wrapper that both query methods use.
     */
    public InvoiceTicketServiceImpl(EntityServiceWrapper entityServiceWrapper) {
        this.entityServiceWrapper = entityServiceWrapper;
    }


}
