/*
 * Reacts asynchronously, on the executor named relationCalculateExecutor, to a
 * RelationCalculateCompletedEvent. The event's indexes are split by entity type. For each
 * recognised type, the ArchiveContext handler for that type lists the rows among those entity ids
 * that match BorrowStatus._1. Their ids go to RelationRepository to update the borrow status
 * situation. Each type is queried and written on its own, so an unknown type or an empty result
 * skips only that type.
 */
package com.calnelor.elephant.archives.core.business.management.context.listener;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.management.context.event.RelationCalculateCompletedEvent;
import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.ArchiveContext;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.Archive;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephantarchives.dict.BorrowStatus;
import com.calnelor.elephantarchives.entity.ArchiveIndex;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 *relation calculate complete listener
 */
@Slf4j
@Component
@AllArgsConstructor
public class RelationCalculateCompletedListener {

  private final ArchiveContext archiveContext;

  private final RelationRepository relationRepository;

  /**
   * Updates the borrow status situation of the borrowed archives among the calculated indexes.
   * @param event RelationCalculateCompletedEvent
   */
  @Async("relationCalculateExecutor")
  @EventListener
  public void verifyCompleted(RelationCalculateCompletedEvent event) {
    // Runs on the async executor thread, so exceptions thrown here do not reach the code that
    // published the event.
    log.info("event listener RelationCalculateCompleted ,userId:{}", event.toString());
    List<ArchiveIndex> archivesIndexList = event.getArchiveIndexList();
    // A null or empty list ends handling with only a warning.
    if (CollectionUtils.isEmpty(archivesIndexList)) {
      log.warn("event listener RelationCalculateCompleted archives is empty");
      return;
    }
    // Grouping by the string entity type lets one handler lookup and one repository call serve all
    // indexes of that type.
    Map<String, List<ArchiveIndex>> archivesIndexMap = archivesIndexList
            .stream().collect(Collectors.groupingBy(ArchiveIndex::getEntityType));
    archivesIndexMap.forEach((type, indexList) -> {
      // The type is stored as a string and converted to the integer the enum lookup expects. A
      // value with no constant yields null, and return inside the lambda skips only this group.
      Integer typeValue = CommonTools.getInteger(type);
      ArchivesTypeEnum typeEnum = EnumUtil.fromValue(ArchivesTypeEnum.class, typeValue);
      if (null == typeEnum) {
        log.warn("typeEnum {} is null", typeValue);
        return;
      }
      // A set, so an entity listed by several indexes is queried once.
      Set<Long> entityIds = indexList.stream()
              .map(ArchiveIndex::getEntityId).collect(Collectors.toSet());
      List<Map<String, Object>> borrowedArchives = archiveContext
              .choose(typeEnum).listArchive(entityIds, BorrowStatus._1);
      if (CollectionUtils.isEmpty(borrowedArchives)) {
        log.warn("typeEnum {} entityIds {} borrowedArchives is empty", type, entityIds);
        return;
      }
      // Only the id column of each returned row is used, paired with this group's type value.
      List<Archive> borrowArchives = borrowedArchives.stream()
              .map(m -> new Archive(CommonTools.getLong(m.get("id")), typeValue))
              .collect(Collectors.toList());
      Map<ArchivesTypeEnum, List<Archive>> borrowStatusChangeMap = Maps.newHashMap();
      borrowStatusChangeMap.put(typeEnum, borrowArchives);
      // Each call gets a single-type map, so an event spanning three types makes three repository
      // calls.
      relationRepository.updateArchiveBorrowStatusSituation(borrowStatusChangeMap, true);
    });
  }
}
