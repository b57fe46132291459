/*
 * Stores and queries "ticketSourceFile" entities, converting TicketSourceFileEntity beans to JSON
 * on create and result maps back to beans on read. Lookups go by one id, by a list of ids, or by
 * tenant, invoice number and invoice code with an optional invoice type filter. Failure handling
 * differs per method: create and delete map a Left to 0, selectSourceFileByCodeNo maps it to an
 * empty list, and selectById and selectByIds map it to null.
 */
package com.calnelor.elephant.wilmar.image.core.domain.ticket.impl;

import com.calnelor.elephant.basecommon.enums.common.SourceFileTypeEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketSourceFileService;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketSourceFileEntity;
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
import org.springframework.stereotype.Service;

@Service
public class TicketSourceFileServiceImpl implements TicketSourceFileService {

  @Autowired
  private EntityServiceWrapper entityService;


  /**
   * Returns null when no entity class is registered under the code.
   */
  private IEntityClass entityClass() {
    Optional<IEntityClass> entityOpt = entityService.loadByCode("ticketSourceFile");
    if (!entityOpt.isPresent()) {
      return null;
    }
    return entityOpt.get();
  }


  /**
   * Returns the new id, or 0L when create answers with Left.
   */
  @Override
  public Long insertSourceFile(TicketSourceFileEntity entity) {
    Either<String, Long> longEither = entityService.create(entityClass(), BeanUtils.convertJSON(entity));
    if (longEither.isLeft()) {
      return 0L;
    }
    return longEither.get();
  }


  @Override
  public List<TicketSourceFileEntity> selectSourceFileByCodeNo(Long tenantId, String invoiceNo, String invoiceCode, String invoiceType) {
    // Tenant, invoice number and invoice code are always matched with equality; the other filters
    // are added to this same builder below.
    RequestBuilder builder = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
        .field("invoice_no", ConditionOp.eq, invoiceNo)
        .field("invoice_code", ConditionOp.eq, invoiceCode);

    // When invoiceType is empty per StringHelp.safeIsEmpty, no type filter is added and files of
    // every type for that invoice match.
    if (!StringHelp.safeIsEmpty(invoiceType)) {
      builder.field("invoice_type", ConditionOp.eq, invoiceType);
      // For the SE_INVOICE type, file_type is also restricted to the OFD code, so other file kinds
      // stored for the same invoice are left out.
      if (InvoiceTypeEnum.SE_INVOICE.getCode().equals(invoiceType)) {
        builder.field("file_type", ConditionOp.eq, SourceFileTypeEnum.OFD.getCode());
      }
    }

    ConditionQueryRequest queryRequest = builder.build();

    Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(), queryRequest);
    if (tuple2Either.isLeft()) {
      return new ArrayList<>();
    }
    return BeanUtils.convertObject(tuple2Either.get()._2, TicketSourceFileEntity.class);
  }


  /**
   * Passes through the wrapper's integer result; 0 is returned both for a failure and for a zero
   * result.
   */
  @Override
  public Integer deleteSourceFileById(Long sourceFileId) {
    Either<String, Integer> integerEither = entityService.deleteOne(entityClass(), sourceFileId);
    if (integerEither.isLeft()) {
      return 0;
    }
    return integerEither.get();
  }


  /**
   * Returns null when the lookup answers with Left; otherwise the single map is converted to a
   * bean.
   */
  @Override
  public TicketSourceFileEntity selectById(Long ticketSourceId) {
    Either<String, Map<String, Object>> either = entityService.findOne(entityClass(), ticketSourceId);
    if (either.isLeft()) {
      return null;
    }
    return BeanUtils.convertObject(either.get(), TicketSourceFileEntity.class);
  }


  /**
   * The ids restrict the query and pageSize 10000 caps the rows returned. Unlike
   * selectSourceFileByCodeNo, a failure returns null, so callers must check for it.
   */
  @Override
  public List<TicketSourceFileEntity> selectByIds(List<Long> ticketSourceIds) {
    Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByConditionWithIds(entityClass(), ticketSourceIds,
        new RequestBuilder().pageSize(10000).build());

    if (either.isLeft()) {
      return null;
    }

    return BeanUtils.convertObject(either.get()._2, TicketSourceFileEntity.class);
  }

}
