/*
 * Stores and queries ticket detail rows whose entity code is the ticket code with the suffix
 * Detail appended; for example, ticketCode TicketX gives TicketXDetail. Every method first loads
 * that entity class through PlainEntityServiceWrapper and returns null when it does not exist, so
 * null means an unknown detail entity rather than no rows. Rows are linked to their ticket through
 * the ticket_id field, which the select, delete and count methods filter on.
 */
package com.calnelor.elephant.image.core.business.application.compare.ticket.service.impl;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.image.core.business.application.compare.ticket.service.CompareTicketDetailService;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Service;

/**
 * <p>Title: CompareTicketDetailServiceImpl.java<／p>
 * <p>Description: 比对单据明细Service<／p>
 * <p>Package: com.calnelor.elephant.image.core.business.application.compare.ticket.service.impl<／p>
 *
 */
@Service("newCompareTicketDetailService")
public class CompareTicketDetailServiceImpl implements CompareTicketDetailService{

    /**
     * Shared data-access wrapper; every method calls loadByCode on it before any read or write.
     */
    private final PlainEntityServiceWrapper entityService;

    /**
     * Suffix appended to ticketCode to form the detail entity code.
     */
    private final String detail = "Detail";

    @Override
    public Long insertTicketDetail(String ticketCode, Map<String, Object> entityMap) {
        // Serves only as an existence check: the loaded class is not used further, and the entity
        // code is rebuilt for create.
        IEntityClass entityOpt = entityService.loadByCode(new StringBuilder(ticketCode).append(this.detail).toString());

        if (entityOpt == null) {
            return  null;
        }
        // BeanUtils converts the entity map to JSON before creation; the wrapper returns the new
        // record id.
        Long longEither = entityService.create(new StringBuilder(ticketCode).append(this.detail).toString(), BeanUtils.convertJSON(entityMap));
        // A null id from create is reported as 0, which callers can tell apart from the null
        // returned for an unknown entity.
        if (longEither == null) {
            return 0L;
        }
        return longEither;
    }

    @Override
    public List<Map<String, Object>> selectTicketDetail(Long ticketId, String ticketCode) {
        IEntityClass entityOpt = entityService.loadByCode(new StringBuilder(ticketCode).append(this.detail).toString());
        if (entityOpt == null) {
            return  null;
        }
        // Fetches every detail row with the given ticket_id and returns the rows as raw field maps
        // without conversion.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("ticket_id", ConditionOp.eq, ticketId)
                .build();
        DataCollection<Map<String, Object>> tuple2Either = entityService.findByCondition(new StringBuilder(ticketCode).append(this.detail).toString(), queryRequest);
        // A missing result collection yields an empty list, unlike the null returned for a missing
        // entity class.
        if (tuple2Either == null) {
            return Collections.emptyList();
        }
        return tuple2Either.getRows();
    }

    @Override
    public Integer deleteTicketDetail(List<Long> ticketIds, String ticketCode) {
        IEntityClass entityOpt = entityService.loadByCode(new StringBuilder(ticketCode).append(this.detail).toString());
        if (entityOpt == null) {
            return  null;
        }
        // Deletion takes two steps: find all detail rows whose ticket_id is in ticketIds, then
        // delete those rows by their own ids.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("ticket_id", ConditionOp.in, ticketIds)
                .build();
        DataCollection<Map<String, Object>> tuple2Either = entityService.findByCondition(new StringBuilder(ticketCode).append(this.detail).toString(), queryRequest);
        if (tuple2Either == null) {
            // Finding no result collection counts as zero deletions.
            return 0;
        }
        // Reads each row's id with the TicketInvoiceDetail ID field code whatever ticketCode is,
        // so every detail entity is read through that same id field name.
        List<Long> ids = tuple2Either.getRows().stream().map(row -> MapUtils.getLong(row, EntityMeta.TicketInvoiceDetail.ID.code())).collect(Collectors.toList());
        // Deletes using the loaded entity class's code; the returned count comes straight from
        // deleteMulti.
        return entityService.deleteMulti(entityOpt.code(), ids);

    }

    @Override
    public Integer countTicketDetail(Long ticketId, String ticketCode) {
        IEntityClass entityOpt = entityService.loadByCode(new StringBuilder(ticketCode).append(this.detail).toString());
        if (entityOpt == null) {
            return  null;
        }
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("ticket_id", ConditionOp.eq, ticketId)
                .build();
        // Counts detail rows for one ticket_id; the number comes directly from the wrapper's
        // count.
        return entityService.count(new StringBuilder(ticketCode).append(this.detail).toString(), queryRequest);
    }

    /**
     * Constructor injection keeps entityService final; Spring registers the bean as
     * newCompareTicketDetailService.
     */
    public CompareTicketDetailServiceImpl(PlainEntityServiceWrapper entityService) {
        this.entityService = entityService;
    }
}
