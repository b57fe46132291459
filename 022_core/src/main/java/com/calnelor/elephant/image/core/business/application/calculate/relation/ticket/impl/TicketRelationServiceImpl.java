/*
 * Reads, inserts and deletes TicketRelation records through the data store facade. Each call takes
 * the tenant code from the request context and loads the TicketRelation entity metadata before
 * querying or writing. Whether a tenant uses the new relation handling comes from a configured
 * list of tenant ids.
 */
package com.calnelor.elephant.image.core.business.application.calculate.relation.ticket.impl;

import com.calnelor.elephant.image.core.business.application.calculate.relation.ticket.TicketRelationService;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.general.ultraman.store.UltramanDataStoreFacadeWrapper;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.TicketRelType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TicketRelation;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;
import com.calnelor.ultraman.metadata.domain.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TicketRelationServiceImpl implements TicketRelationService {

  private static final Logger log = LoggerFactory.getLogger(TicketRelationServiceImpl.class);

  /**
   * Read from the context on every call, so each method needs a tenant code in the current
   * context; each query or write fetches it twice.
   */
  private String tenantCode(){
    return contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY);
  }

  private final ContextService contextService;

  private final UltramanDataStoreFacadeWrapper ultramanDataStoreFacade;

  /**
   * The empty default makes the property optional; an entry of -1 acts as a switch for all tenants
   * in newRelationHandle.
   */
  @Value("${image.ticket.newRelationHandle.tenantIds:}")
  public List<Long> relationHandleTenantIds;

  @Override
  public boolean newRelationHandle(Long tenantId) {
    // True when the configured list holds the given tenant id or -1. For example, the list [12,
    // 34] gives true for 12 and false for 56, while the list [-1] gives true for every tenant.
    return CollectionUtils.containsAny(relationHandleTenantIds, tenantId, -1L);
  }

  @Override
  public List<TicketRelation> selectRelations(Long tenantId, TicketRelType relType,
      String... relTags) {
    // Matches tenant and relation type exactly and relTag by membership in relTags; relType must
    // be non-null because its code is read.
    ConditionQueryRequest request = new RequestBuilder()
        .field(EntityMeta.TicketRelation.TENANT_ID.code(), ConditionOp.eq, tenantId)
        .field(EntityMeta.TicketRelation.REL_TYPE.code(), ConditionOp.eq, relType.getCode())
        .field(EntityMeta.TicketRelation.REL_TAG.code(), ConditionOp.in, relTags)
        .build();
    return ultramanDataStoreFacade.findByCondition(tenantCode(),
        ultramanDataStoreFacade.load(
            EntityMeta.TicketRelation.code(), tenantCode()), TicketRelation.class, request);
  }

  @Override
  public List<TicketRelation> selectRelations(List<Long> relationIds) {
    // Filters on relation id alone, with no tenant id condition; the tenant code is still passed
    // to the facade.
    ConditionQueryRequest request = new RequestBuilder()
        .field(EntityMeta.TicketRelation.RELATION_ID.code(), ConditionOp.in, relationIds)
        .build();
    return ultramanDataStoreFacade.findByCondition(tenantCode()
        , ultramanDataStoreFacade.load(EntityMeta.TicketRelation.code(), tenantCode())
        , TicketRelation.class
        , request);
  }

  @Override
  public Integer createRelations(List<TicketRelation> ticketRelations) {
    // Null or empty input returns 0 without calling the store.
    if (CollectionUtils.isEmpty(ticketRelations)) {
      return 0;
    }
    return ultramanDataStoreFacade.insertBatch(tenantCode()
        , ultramanDataStoreFacade.load(EntityMeta.TicketRelation.code(), tenantCode())
        , ticketRelations);
  }

  @Override
  public Integer deleteRelations(List<TicketRelation> ticketRelations) {
    if (CollectionUtils.isEmpty(ticketRelations)) {
      return 0;
    }
    // Only the ids reach the delete, so the other fields of the passed records are ignored.
    List<Long> ids = ticketRelations.stream().map(TicketRelation::getId).collect(
        Collectors.toList());
    return ultramanDataStoreFacade.deleteBatch(tenantCode()
        , ultramanDataStoreFacade.load(EntityMeta.TicketRelation.code(), tenantCode()), ids);
  }

  /**
   * Both collaborators come in through the constructor because the fields are final.
   */
  public TicketRelationServiceImpl(ContextService contextService, UltramanDataStoreFacadeWrapper ultramanDataStoreFacade) {
    this.contextService = contextService;
    this.ultramanDataStoreFacade = ultramanDataStoreFacade;
  }
}
