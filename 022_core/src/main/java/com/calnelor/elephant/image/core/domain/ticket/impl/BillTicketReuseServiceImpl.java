/*
 * Stores, finds and deletes bill-ticket reuse records through the wrapped entity service, always
 * under the BillTicketReuse entity code. Writes turn the entity into a map with toOQSMap, and
 * queries build equality conditions with RequestBuilder and map result rows back with BeanUtils.
 * Deletion is a two-step pass: it finds the matching rows, then deletes each one by its "id".
 * setBillTicketReuse only fills a new entity in memory, and insertBillTicketReuse is what saves
 * such an entity.
 */
package com.calnelor.elephant.image.core.domain.ticket.impl;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketReuseService;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BillTicketReuse;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BillTicketReuseServiceImpl implements BillTicketReuseService {

    @Autowired
    private PlainEntityServiceWrapper entityService;

    @Override
    public Long insertBillTicketReuse(BillTicketReuse entity) {
        // The Long returned by create is passed back unchanged.
        return entityService.create(EntityMeta.BillTicketReuse.code(), entity.toOQSMap());
    }

    @Override
    public List<BillTicketReuse> selectBillTicketReuse(String reuseTag) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("reuse_tag", ConditionOp.eq, reuseTag)
                .build();
        DataCollection<Map<String, Object>> dataCollection = entityService
                .findByCondition(EntityMeta.BillTicketReuse.code(), queryRequest);
        // A null collection is treated as no match, so this method never returns null.
        if (dataCollection == null) {
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(dataCollection.getRows(), BillTicketReuse.class);
    }

    @Override
    public Integer deleteBillTicketReuse(Long ticketId, String ticketCode) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("ticket_id", ConditionOp.eq, ticketId)
                .field("ticket_code", ConditionOp.eq, ticketCode)
                .build();
        DataCollection<Map<String, Object>> dataCollection = entityService
                .findByCondition(EntityMeta.BillTicketReuse.code(), queryRequest);
        // No collection means nothing was found, so zero rows are reported as deleted.
        if (dataCollection == null) {
            return 0;
        }
        // The "id" value is read through toString and parsed, so it works whether the row holds it
        // as a number or as text.
        dataCollection.getRows().stream().forEach(r ->
                entityService.deleteOne(EntityMeta.BillTicketReuse.code(),
                        Long.valueOf(r.get("id").toString())));
        // The count is the number of rows found, not a sum of what each deleteOne call reported;
        // those results are ignored.
        return dataCollection.getRows().size();
    }

    @Override
    public BillTicketReuse setBillTicketReuse(Long ticketId, String ticketCode,
                                              String reuseTag,
                                              Long tenantId,
                                              String billCode,
                                              String userName) {
        // Nothing is saved here; the entity exists only in memory until it is inserted.
        BillTicketReuse entity = new BillTicketReuse();
        entity.setBillCode(billCode);
        entity.setTenant(tenantId);
        entity.setReuseTag(reuseTag);
        entity.setReuseUserName(userName);
        entity.setTicketCode(ticketCode);
        entity.setTicketId(ticketId);
        return entity;
    }
}
