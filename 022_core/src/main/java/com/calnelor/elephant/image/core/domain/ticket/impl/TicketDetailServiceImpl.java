/*
 * Reads, counts, inserts and deletes ticket detail rows for one or more ticket ids, with the
 * entity class chosen by the caller. entityDetailClass turns a code into the IEntityClass that the
 * other methods expect as their first argument. Queries that may return many rows run page loops,
 * which advance the request's page number until the total reported by the store is covered.
 * Deletions first collect every matching row in that way and then remove the rows one by one by
 * id.
 */
package com.calnelor.elephant.image.core.domain.ticket.impl;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.image.core.domain.ticket.TicketDetailService;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TicketDetailServiceImpl implements TicketDetailService {

    @Autowired
    private EntityServiceWrapper entityService;

    @Override
    public IEntityClass entityDetailClass(String ticketDeatilCode){
        // Returns null for an unknown code, and that null would then be passed on as the entity
        // class by callers of the other methods.
        Optional<IEntityClass> entityOpt = entityService.loadByCode(ticketDeatilCode);
        if(!entityOpt.isPresent()){
            return null;
        }
        return entityOpt.get();
    }

    @Override
    public Long insertTicketDetail(IEntityClass entityClass, Map<String, Object> entityMap) {
        // The map is converted to JSON before create. A failure message on the Left side becomes
        // 0.
        Either<String, Long> longEither = entityService.create(entityClass, BeanUtils.convertJSON(entityMap));
        if(longEither.isLeft()){
            return 0L;
        }
        return longEither.get();
    }

    @Override
    public List<Map<String, Object>> selectTicketDetail(IEntityClass entityClass, Long ticketId) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("ticket_id", ConditionOp.eq, ticketId)
                .build();
        // Rows come back as raw field maps merged from every page, not as typed entities.
        return findAllPages(entityClass, queryRequest);
    }

    @Override
    public Integer deleteTicketDetail(IEntityClass entityClass, Long ticketId) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("ticket_id", ConditionOp.eq, ticketId)
                .build();
        // All pages of matching rows are gathered first, then each row is deleted.
        List<Map<String, Object>> rows = findAllPages(entityClass, queryRequest);
        rows.forEach(r ->{
            entityService.deleteOne(entityClass, Long.valueOf(r.get("id").toString()));
        });
        // The count returned is the number of rows found, not confirmed deletions.
        return rows.size();
    }

    @Override
    public Integer deleteTicketDetail(IEntityClass entityClass, List<Long> ticketIds) {
        // This is the batch form of deleteTicketDetail for several ticket ids, using the same
        // deletion.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("ticket_id", ConditionOp.in, ticketIds)
                .build();
        List<Map<String, Object>> rows = findAllPages(entityClass, queryRequest);
        rows.forEach(r ->{
            entityService.deleteOne(entityClass, Long.valueOf(r.get("id").toString()));
        });
        return rows.size();
    }

    /**
     * Repeats the query page by page, appending each page's rows, until the pages fetched cover
     * the total the store reports. It changes the pageNo of the request it is given, so that
     * request is left pointing past the last page. On a failure it returns the rows gathered so
     * far instead of raising an error.
     */
    private List<Map<String, Object>> findAllPages(IEntityClass entityClass, ConditionQueryRequest queryRequest) {
        List<Map<String, Object>> result = new ArrayList<>();
        do {
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass, queryRequest);
            if(tuple2Either.isLeft()){
                return result;
            }
            result.addAll(tuple2Either.get()._2);
            queryRequest.setPageNo(queryRequest.getPageNo()+1);
            // After the increment, (pageNo - 1) * pageSize is how many rows the pages fetched so
            // far can hold. Example: starting at page 1 with size 10 and a total of 25, the checks
            // are 25 <= 10, then 25 <= 20, both false. After page 3 the check is 25 <= 30, and the
            // loop ends.
            if(tuple2Either.get()._1 <= (queryRequest.getPageNo()-1) * queryRequest.getPageSize()){
                break;
            }
        }while (true);
        return result;
    }

    @Override
    public Integer countTicketDetail(IEntityClass entityClass, Long ticketId) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("ticket_id", ConditionOp.eq, ticketId)
                .build();
        // Counts through the store in a single call rather than fetching rows, so paging plays no
        // part.
        return entityService.count(entityClass, queryRequest);
    }

    @Override
    public Map<Long, List<Map<String, Object>>> selectTicketDetails(IEntityClass entityClass,
                                                                    List<Long> ticketIds){
        List<Map<String, Object>> result = new ArrayList<>();
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("ticket_id", ConditionOp.in, ticketIds)
                .build();
        // Uses the same page loop as findAllPages, written inline so that a failure can be handled
        // differently.
        do {
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass, queryRequest);
            if(tuple2Either.isLeft()){
                // Unlike findAllPages, a failure on any page throws away the rows already
                // collected and yields an empty map.
                return new HashMap<>();
            }
            result.addAll(tuple2Either.get()._2);
            queryRequest.setPageNo(queryRequest.getPageNo()+1);
            if(tuple2Either.get()._1 <= (queryRequest.getPageNo()-1) * queryRequest.getPageSize()){
                break;
            }
        }while (true);
        // Rows are grouped by their ticket id read as a Long, so a ticket id with no rows gets no
        // key. A row whose ticket id reads as null makes groupingBy throw NullPointerException.
        return result.stream().collect(Collectors.groupingBy(map -> MapUtils.getLong(map, EntityMeta.TicketInvoiceDetail.TICKET_ID.code())));
    }
}
