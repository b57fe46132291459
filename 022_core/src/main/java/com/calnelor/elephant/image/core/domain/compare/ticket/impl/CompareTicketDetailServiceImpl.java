/*
 * Stores, reads, counts and deletes the detail rows of a compare ticket through a generic entity
 * service, addressing each entity class by its code. Every query filters on the "ticket_id" field.
 * Deletes first fetch the matching rows, gather each row's id and then remove them in one batch
 * call. Loading the class by code turns any failure into a logged null, so callers must check it
 * before passing it to the other methods, which call code() on it.
 */
package com.calnelor.elephant.image.core.domain.compare.ticket.impl;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketDetailService;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CompareTicketDetailServiceImpl implements CompareTicketDetailService {

    private static final Logger log = LoggerFactory.getLogger(CompareTicketDetailServiceImpl.class);

    @Autowired
    private PlainEntityServiceWrapper entityService;

    @Override
    public IEntityClass entityDetailClass(String ticketDetailCode) {
        try {
            return entityService.loadByCode(ticketDetailCode);
        } catch (Exception e) {
            // Only the exception message is logged, so the stack trace is lost. The null returned
            // below is the only signal of failure the caller gets.
            log.error("加载明细对象异常：{}", e.getMessage());
            return null;
        }
    }

    @Override
    public Long insertTicketDetail(IEntityClass entityClass, Map<String, Object> entityMap) {
        // The map is converted with BeanUtils.convertJSON before it reaches create. The returned
        // Long is whatever create gives back for the new row.
        return entityService.create(entityClass.code(), BeanUtils.convertJSON(entityMap));
    }

    @Override
    public List<Map<String, Object>> selectTicketDetail(IEntityClass entityClass, Long ticketId) {
        ConditionQueryRequest queryRequest = new RequestBuilder().field("ticket_id", ConditionOp.eq, ticketId).build();
        DataCollection<Map<String, Object>> tuple2Either = entityService.findByCondition(entityClass.code(), queryRequest);
        // A null result becomes an empty list, so callers can iterate without a null check.
        if (tuple2Either == null) {
            return Collections.emptyList();
        }
        return tuple2Either.getRows();
    }

    @Override
    public Integer deleteTicketDetail(IEntityClass entityClass, Long ticketId) {
        ConditionQueryRequest queryRequest = new RequestBuilder().field("ticket_id", ConditionOp.eq, ticketId).build();
        DataCollection<Map<String, Object>> tuple2Either = entityService.findByCondition(entityClass.code(), queryRequest);
        // A null result counts as zero rows deleted, and deleteMulti is not called.
        if (tuple2Either == null) {
            return 0;
        }
        // Ids are read under the TicketInvoiceDetail ID code whatever the entity class is.
        // MapUtils.getLong yields null for a row lacking that key or holding a value it cannot
        // convert, and that null is passed on to deleteMulti.
        List<Long> ids = tuple2Either.getRows().stream().map(map -> MapUtils.getLong(map, EntityMeta.TicketInvoiceDetail.ID.code())).collect(Collectors.toList());
        return entityService.deleteMulti(entityClass.code(), ids);
    }

    @Override
    public Integer deleteTicketDetail(IEntityClass entityClass, List<Long> ticketIds) {
        // This is the same as the single-ticket delete but uses an "in" condition, so one query
        // covers every id in ticketIds.
        ConditionQueryRequest queryRequest = new RequestBuilder().field("ticket_id", ConditionOp.in, ticketIds).build();
        DataCollection<Map<String, Object>> tuple2Either = entityService.findByCondition(entityClass.code(), queryRequest);
        if (tuple2Either == null) {
            return 0;
        }
        List<Long> ids = tuple2Either.getRows().stream().map(map -> MapUtils.getLong(map, EntityMeta.TicketInvoiceDetail.ID.code())).collect(Collectors.toList());
        return entityService.deleteMulti(entityClass.code(), ids);
    }

    @Override
    public Integer countTicketDetail(IEntityClass entityClass, Long ticketId) {
        ConditionQueryRequest queryRequest = new RequestBuilder().field("ticket_id", ConditionOp.eq, ticketId).build();
        // The count is taken from the service directly, without loading any rows.
        return entityService.count(entityClass.code(), queryRequest);
    }
}
