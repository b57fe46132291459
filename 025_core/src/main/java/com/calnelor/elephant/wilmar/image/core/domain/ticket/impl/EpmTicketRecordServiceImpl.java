/*
 * Stores and reads records of the "epmTicketRecord" entity through EntityServiceWrapper. Entity
 * beans are turned into JSON on write, and result maps are turned back into EpmTicketRecordEntity
 * on read. Each public method first resolves the entity class by code through entityClass(), then
 * makes one create, query, count, update or delete call. A failure reported as the Left side of an
 * Either becomes a neutral value (0, an empty list or false) instead of an exception.
 */
package com.calnelor.elephant.wilmar.image.core.domain.ticket.impl;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.EpmTicketRecordService;
import com.calnelor.elephant.wilmar.image.core.repository.model.EpmTicketRecordEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class EpmTicketRecordServiceImpl implements EpmTicketRecordService {

  @Autowired
  private EntityServiceWrapper entityService;

  /**
   * Upper bound on retry_count used by selectNeedHandleTicket; it is 5 when the
   * ticket.maxRetryCount property is not set.
   */
  @Value("${ticket.maxRetryCount:5}")
  private Integer maxRetryCount;


  /**
   * Returns null when no entity class is registered under the code, and that null is what the
   * following service call receives.
   */
  private IEntityClass entityClass() {
    Optional<IEntityClass> entityOpt = entityService.loadByCode("epmTicketRecord");
    if (!entityOpt.isPresent()) {
      return null;
    }
    return entityOpt.get();
  }


  /**
   * Returns the id of the new record, or 0L when create answers with Left, so callers can tell a
   * failed insert by the zero.
   */
  @Override
  public Long insertTicket(EpmTicketRecordEntity entity) {
    Either<String, Long> longEither = entityService.create(entityClass(), BeanUtils.convertJSON(entity));
    if (longEither.isLeft()) {
      return 0L;
    }
    return longEither.get();
  }


  /**
   * Picks records with retry_count less than or equal to maxRetryCount, oldest push_time first, at
   * most 100 rows per call. With the default of 5, a record at 5 retries is still returned and one
   * at 6 is not.
   */
  @Override
  public List<EpmTicketRecordEntity> selectNeedHandleTicket () {
    RequestBuilder builder = new RequestBuilder().field("retry_count", ConditionOp.le, maxRetryCount)
        .sort("push_time", "asc")
        .pageSize(100);

    ConditionQueryRequest request = builder.build();

    Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
    if (either.isLeft()) {
      return new ArrayList<>();
    }

    return BeanUtils.convertObject(either.get()._2, EpmTicketRecordEntity.class);
  }


  /**
   * Looks the id up first, so a missing record yields 0 and no delete call is made. Once the
   * lookup succeeds it returns 1 without reading the delete result.
   */
  @Override
  public Integer deleteById(Long id) {
    Either<String, Map<String, Object>> mapEither = entityService.findOne(entityClass(), id);
    if (mapEither.isLeft()) {
      return 0;
    }
    entityService.deleteOne(entityClass(), id);
    return 1;
  }


  @Override
  public boolean checkHaveTicket(String billCode) {
    ConditionQueryRequest request = new RequestBuilder().field("bill_code", ConditionOp.eq, billCode).build();
    Integer count = entityService.count(entityClass(), request);
    // Any count above zero for the bill_code means a record for that bill already exists.
    if (count > 0) {
      return true;
    }
    return false;
  }


  /**
   * Writes the converted entity onto the record named by its id; the result is true only when the
   * update answers with Right.
   */
  @Override
  public boolean updateTicketSelective(EpmTicketRecordEntity entity) {
    Either<String, Integer> updateEither = entityService.updateById(entityClass(), entity.getId(), BeanUtils.convertJSON(entity));

    return updateEither.isRight();
  }

}
