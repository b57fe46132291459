/*
 * Reads and writes ticket detail rows whose entity class the caller supplies, usually obtained
 * from entityDetailClass by code, so one service can serve several detail types. Every query keys
 * on the ticket_id field, which ties detail rows to their parent ticket. Deletion works row by
 * row: the matching rows are fetched first, and each one is then removed by its "id" value.
 */
package com.calnelor.elephant.wilmar.image.core.domain.ticket.impl;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketDetailService;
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
public class TicketDetailServiceImpl implements TicketDetailService {


  @Autowired
  private EntityServiceWrapper entityService;


  /**
   * Returns null when no entity class exists for the code; the result is meant to be passed into
   * the other methods here.
   */
  @Override
  public IEntityClass entityDetailClass(String ticketDeatilCode) {
    Optional<IEntityClass> entityOpt = entityService.loadByCode(ticketDeatilCode);
    if (!entityOpt.isPresent()) {
      return null;
    }
    return entityOpt.get();
  }


  /**
   * 0L signals a failed create, since an id is only returned on Right.
   */
  @Override
  public Long insertTicketDetail(IEntityClass entityClass, Map<String, Object> entityMap) {
    Either<String, Long> longEither = entityService.create(entityClass, BeanUtils.convertJSON(entityMap));
    if (longEither.isLeft()) {
      return 0L;
    }
    return longEither.get();
  }


  @Override
  public List<Map<String, Object>> selectTicketDetail(IEntityClass entityClass, Long ticketId) {
    // No page size is set, so the number of rows returned is bounded by the RequestBuilder
    // default.
    ConditionQueryRequest queryRequest = new RequestBuilder().field("ticket_id", ConditionOp.eq, ticketId).build();
    Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass, queryRequest);
    if (tuple2Either.isLeft()) {
      return Collections.emptyList();
    }
    return tuple2Either.get()._2;
  }


  @Override
  public Integer deleteTicketDetail(IEntityClass entityClass, Long ticketId) {
    // At most 10000 detail rows are fetched, so one call removes at most that many.
    ConditionQueryRequest queryRequest = new RequestBuilder().field("ticket_id", ConditionOp.eq, ticketId).pageSize(10000).build();
    Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass, queryRequest);
    if (tuple2Either.isLeft()) {
      return 0;
    }
    tuple2Either.get()._2.stream().forEach(r -> {
      // The id is read through toString so a numeric or string value both parse to Long; a row
      // without an "id" entry throws a NullPointerException here.
      entityService.deleteOne(entityClass, Long.valueOf(r.get("id").toString()));
    });

    // The result counts rows found, not deletes confirmed: three matching rows give 3, and the
    // deleteOne results are not checked.
    return tuple2Either.get()._2.size();
  }


  /**
   * Same steps as the single-id variant, but the in operator matches any id in ticketIds, and the
   * 10000-row cap applies across all those tickets together.
   */
  @Override
  public Integer deleteTicketDetail(IEntityClass entityClass, List<Long> ticketIds) {
    ConditionQueryRequest queryRequest = new RequestBuilder().field("ticket_id", ConditionOp.in, ticketIds).pageSize(10000).build();
    Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass, queryRequest);
    if (tuple2Either.isLeft()) {
      return 0;
    }
    tuple2Either.get()._2.stream().forEach(r -> {
      entityService.deleteOne(entityClass, Long.valueOf(r.get("id").toString()));
    });

    return tuple2Either.get()._2.size();
  }


  @Override
  public Integer countTicketDetail(IEntityClass entityClass, Long ticketId) {
    ConditionQueryRequest queryRequest = new RequestBuilder().field("ticket_id", ConditionOp.eq, ticketId).build();
    // Returns the wrapper's count unchanged, with no mapping of failures.
    return entityService.count(entityClass, queryRequest);
  }

}
