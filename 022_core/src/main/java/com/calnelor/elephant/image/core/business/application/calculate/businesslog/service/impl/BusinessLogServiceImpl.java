/*
 * Stores and reads business log records through a generic entity wrapper, and every call addresses
 * the BusinessLog entity by its metadata code. Inserts and deletes pass straight through to the
 * wrapper. The two lookups each build a single equality condition, run it through findByCondition
 * and map each returned row map into a BusinessLog.
 */
package com.calnelor.elephant.image.core.business.application.calculate.businesslog.service.impl;

import com.calnelor.elephant.image.core.business.application.calculate.businesslog.service.BusinessLogService;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BusinessLog;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.metadata.domain.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class BusinessLogServiceImpl implements BusinessLogService {
  private final PlainEntityServiceWrapper entityService;

  @Override
  public Long insertBusinessLog(Map<String,Object> entityMap) {
    // Returns the value the wrapper's create gives back for the new record.
    return entityService.create(EntityMeta.BusinessLog.code(),entityMap);
  }

  @Override
  public List<BusinessLog> selectById(Long businessId) {
    // Newest records first, sorted by create time descending, with a page size of 1000 requested.
    ConditionQueryRequest request = new RequestBuilder()
        .field(EntityMeta.BusinessLog.BUSINESS_ID.code(), ConditionOp.eq, businessId)
        .sort(EntityMeta.BusinessLog.CREATE_TIME.code(),"desc")
        .pageSize(1000)
        .build();
    DataCollection<Map<String, Object>> either = entityService.findByCondition(EntityMeta.BusinessLog.code(), request);
    // Returns null, not an empty list, when no row matches, so callers must null-check the result.
    if(either.getRowNum()>0){
      return either.getRows().stream().map(r -> BusinessLog.fromOQSMap(r)).collect(Collectors.toList());
    }
    return null;
  }

  @Override
  public List<BusinessLog> selectByCode(String businessCode) {
    // Unlike selectById no sort is set, so the logs come back in whatever order the query yields.
    ConditionQueryRequest request = new RequestBuilder()
        .field(EntityMeta.BusinessLog.BUSINESS_CODE.code(), ConditionOp.eq, businessCode)
        .pageSize(1000)
        .build();
    DataCollection<Map<String, Object>> either = entityService.findByCondition(EntityMeta.BusinessLog.code(), request);
    if(either.getRowNum()>0){
      return either.getRows().stream().map(r -> BusinessLog.fromOQSMap(r)).collect(Collectors.toList());
    }
    return null;
  }

  @Override
  public Integer deleteById(Long id) {
    // Returns the wrapper's delete result for the given record id.
    return entityService.deleteOne(EntityMeta.BusinessLog.code(),id);
  }

  public BusinessLogServiceImpl(PlainEntityServiceWrapper entityService){
    this.entityService = entityService;
  }
}
