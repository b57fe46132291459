/*
 * Reads and one status update for archive-like entities whose entity type is picked by the caller,
 * each query matching on the "id" field. listArchive and getArchive fetch the EntityServiceWrapper
 * bean through SpringContextUtil on each call, while updateStoringStatus and findArchive use the
 * injected field. findArchive picks its entity type through ArchivesTypeEnum.getEntityEnum instead
 * of taking an EntityEnum.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.tordenor.web.utils.SpringContextUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@RequiredArgsConstructor
@Repository
public class ArchiveRepository {

  private final EntityServiceWrapper entityServiceWrapper;

  /**
   * Writes sortingStatus into the SORTING_STATUS field for every id in one call; a count below 1
   * throws with the ids rendered as JSON.
   */
  public void updateStoringStatus(List<Long> ids, String sortingStatus, EntityEnum originalEnum) {
    Map<String, Object> entityMap = Maps.newHashMap();
    entityMap.put(EntityMeta.OriginalTicket.SORTING_STATUS.code(), sortingStatus);
    if (entityServiceWrapper
        .updateByIds(originalEnum, ids, entityMap).getOrElseThrow(ExceptionUtil::wrapRuntime) < 1) {
      throw new ApplicationException("更新失败！{}", JSON.toJSONString(ids));
    }
  }

  /**
   * 获取电子原票/纸质原票/纸质档案
   *
   * @param ids          电子原票/纸质原票/纸质档案id
   * @param originalEnum 电子原票/纸质原票/纸质档案
   * @return List<Map < String, Object>>
   */
  public List<Map<String, Object>> listArchive(Collection<Long> ids, EntityEnum originalEnum) {
      // A null or empty id collection returns an immutable empty list without any query.
      if(CollectionUtils.isEmpty(ids)){
          return Collections.emptyList();
      }
    final RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.in, ids);
    final EntityServiceWrapper entityServiceWrapper = SpringContextUtil
        .getBean(EntityServiceWrapper.class);
    return entityServiceWrapper.findAllByCondition(originalEnum, builder.build());
  }

  public Map<String, Object> getArchive(Long id, EntityEnum originalEnum) {
    final RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.eq, id);
    final EntityServiceWrapper entityServiceWrapper = SpringContextUtil
        .getBean(EntityServiceWrapper.class);
    // Returns whatever findOneByCondition yields for the id, which ArchiveObjectExpandRepository
    // checks for null or empty.
    return entityServiceWrapper.findOneByCondition(originalEnum, builder.build());
  }

  public List<Map<String, Object>> findArchive(Set<Long> ids, ArchivesTypeEnum archivesTypeEnum) {
    // ids goes into the in-condition as given.
    final RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.in, ids);
    return entityServiceWrapper
        .findAllByCondition(archivesTypeEnum.getEntityEnum(), builder.build());
  }
}
