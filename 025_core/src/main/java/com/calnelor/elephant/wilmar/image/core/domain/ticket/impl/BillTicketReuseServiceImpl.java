/*
 * Persists and queries relations that link a reused used-car ticket to a bill, keyed by a reuse
 * tag, in the entity engine. It mirrors the relation service next to it: the "billTicketReuse"
 * class is resolved on every call, a Left result becomes 0 or an empty list, and deletion finds
 * matching rows and then deletes each by id. setBillTicketReuseEntity only builds the entity,
 * which insertBillTicketReuse then stores.
 */
package com.calnelor.elephant.wilmar.image.core.domain.ticket.impl;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.BillTicketReuseService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillTicketReuseEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BillTicketReuseServiceImpl implements BillTicketReuseService {

    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Returns null when the code is not found, and that value is passed on unchecked.
     */
    private IEntityClass entityClass() {

        Optional<IEntityClass> entityOpt = entityService.loadByCode("billTicketReuse");

        if (!entityOpt.isPresent()) {
            return null;
        }
        return entityOpt.get();
    }

    @Override
    public Long insertBillTicketReuse(BillTicketReuseEntity entity) {

        // A return of 0L means creation failed, not that the new record has id 0.
        Either<String, Long> longEither = entityService.create(entityClass(), BeanUtils.convertJSON(entity));

        if (longEither.isLeft()) {
            return 0L;
        }

        return longEither.get();
    }

    @Override
    public List<BillTicketReuseEntity> selectBillTicketReuse(String reuseTag) {

        // Exact match on reuse_tag with no sort, so all bills reusing the ticket come back in
        // engine order.
        ConditionQueryRequest queryRequest = new RequestBuilder().field("reuse_tag", ConditionOp.eq, reuseTag).build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(), queryRequest);

        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, BillTicketReuseEntity.class);
    }

    @Override
    public Integer deleteBillTicketReuse(Long ticketId, String ticketCode) {

        // Keyed by ticket_id and ticket_code, so all reuse links of that ticket are removed
        // regardless of tag.
        ConditionQueryRequest queryRequest = new RequestBuilder().field("ticket_id", ConditionOp.eq, ticketId).field("ticket_code", ConditionOp.eq, ticketCode).build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(), queryRequest);

        if (tuple2Either.isLeft()) {
            return 0;
        }

        // Row ids are parsed from their string form, and individual delete outcomes are not
        // checked.
        tuple2Either.get()._2.stream().forEach(r -> entityService.deleteOne(entityClass(), Long.valueOf(r.get("id").toString())));

        // Returns how many rows the query found, not how many deletes succeeded.
        return tuple2Either.get()._2.size();
    }

    @Override
    public BillTicketReuseEntity setBillTicketReuseEntity(Long ticketId, String ticketCode, String reuseTag, Long tenantId, String billCode, String userName) {

        BillTicketReuseEntity entity = new BillTicketReuseEntity();
        entity.setBillCode(billCode);
        entity.setTenant(tenantId);
        entity.setReuseTag(reuseTag);
        entity.setReuseUserName(userName);
        entity.setTicketCode(ticketCode);
        entity.setTicketId(ticketId);
        return entity;
    }
}
