package com.calnelor.elephant.image.core.business.application.calculate.relation.ticket;

import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.TicketRelType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TicketRelation;

import java.util.List;

/**
 * Every query and write runs against the tenant code taken from the current request context.
 */
public interface TicketRelationService {

  /**
   * True when this tenant is switched to the new relation handling.
   */
  boolean newRelationHandle(Long tenantId);

  /**
   * 查询关联关系
   *
   * @param tenantId 租户
   * @param relType 关联类型
   * @param relTags 关联标识
   * @return
   */
  List<TicketRelation> selectRelations(Long tenantId, TicketRelType relType, String... relTags);

  /**
   * 查询关联关系
   *
   * @param relationIds 关联Id
   * @return
   */
  List<TicketRelation> selectRelations(List<Long> relationIds);

  /**
   * 创建关联关系
   *
   * @param ticketRelations 关联关系数据
   * @return
   */
  Integer createRelations(List<TicketRelation> ticketRelations);

  /**
   * 删除关联关系
   *
   * @param ticketRelations 关联关系数据
   * @return
   */
  Integer deleteRelations(List<TicketRelation> ticketRelations);
}
