/*
 * Updates the inner-relation exception state of archive entities once their relations are
 * received. Entities in the event's new index list are grouped by entity type. For each group the
 * INNER_NOT_HAS_RELATION exception is cleared and its index exceptionFlag is set to NO. Entities
 * that appear only in the original list are then flagged with that exception one at a time.
 * getNeedBorrowedArchives collects the archives of one type that have borrow status _1.
 */
package com.calnelor.elephant.archives.core.business.management.context.listener;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.enums.ExceptionRuleIdEnum;
import com.calnelor.elephant.archives.core.business.management.context.event.RelationReceivedEvent;
import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.ArchiveContext;
import com.calnelor.elephant.archives.core.business.management.context.verifier.domain.ExceptionRecordData;
import com.calnelor.elephant.archives.core.business.management.context.verifier.service.ArchiveExceptionService;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.Archive;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephantarchives.dict.BorrowStatus;
import com.calnelor.elephantarchives.entity.ArchiveIndex;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 档案移交完成
 **/
@Slf4j
@Component
@RequiredArgsConstructor
public class ReceiveCompletedListener {

    private final ArchiveContext archiveContext;

    private final RelationRepository relationRepository;

    private final ArchiveExceptionService archiveExceptionService;

    @EventListener
    public void relationCreatedListener(RelationReceivedEvent event) {
        log.info("event listener relationCreatedListener data:{}", event.toString());
        List<ArchiveIndex> archivesIndexList = event.getArchiveIndexList();
        // A null or empty new list returns here, so entities in the original list are not flagged
        // either.
        if (CollectionUtils.isEmpty(archivesIndexList)) {
            log.warn("event listener relationCreatedListener archives is empty");
            return;
        }
        // Originals are keyed by entity id and filtered by distinctByKey before toMap, which would
        // throw IllegalStateException on a repeated key. This map collects the entities that step
        // 2 will flag.
        Map<Long, ArchiveIndex> orignalMap = Optional.ofNullable(event.getOrignalArchiveIndexList())
                .orElseGet(Collections::emptyList)
                .stream()
                .filter(CommonTools.distinctByKey(ArchiveIndex::getEntityId)).collect(Collectors.toMap(ArchiveIndex::getEntityId, v -> v));

        //分组
        Map<Integer, List<ArchiveIndex>> groupIndexMap = archivesIndexList.stream().filter(CommonTools.distinctByKey(ArchiveIndex::getEntityId)).collect(Collectors.groupingBy(a -> CommonTools.getInteger(a.getEntityType())));
        //1.内关联发票状态恢复正常
        groupIndexMap.forEach((type, indexList) -> {
            // The group key is the entity type turned into an Integer, and it is mapped back to
            // its enum here.
            ArchivesTypeEnum typeEnum = EnumUtil.fromValue(ArchivesTypeEnum.class, type);
            Set<Long> entityIds = indexList.stream().map(ArchiveIndex::getEntityId).collect(Collectors.toSet());
            //1.1 更新发票状态
            archiveExceptionService.exceptionWithOutProcess(ExceptionRecordData.builder()
                    .typeEnum(typeEnum).ids(entityIds).exceptionType(ExceptionRuleIdEnum.INNER_NOT_HAS_RELATION).isAdd(false).build());
            //1.2 更新发票信息
            entityIds.forEach(orignalMap::remove);
            // The group's ids have just been removed from orignalMap, so step 2 will not flag
            // them. A new ArchiveIndex with only exceptionFlag set to NO's code serves as the
            // update applied to all ids in the group.
            ArchiveIndex archiveIndex = new ArchiveIndex();
            archiveIndex.setExceptionFlag(YesOrNoEnum.NO.getCode().toString());
            relationRepository.updateIndexSelective(entityIds, archiveIndex);
        });

        //只有凭证信息,凭证也标记为无内关联异常
        if (archivesIndexList.size() == 1 && ArchivesTypeEnum.VOUCHER.getValue().toString().equals(archivesIndexList.get(0).getEntityType())) {
            // When the new list holds exactly one entry and it is a voucher, that entry goes back
            // into orignalMap. Its exception is cleared in step 1 and then added again in step 2.
            // The match compares the enum value's string form with entityType.
            orignalMap.put(archivesIndexList.get(0).getEntityId(), archivesIndexList.get(0));
        }

        // The map is empty when every original entity reappeared in the new list.
        if (MapUtils.isEmpty(orignalMap)) {
            return;
        }
        orignalMap.forEach((key, value) -> {
            // Here the type is resolved from the entity's string type, and one exception call is
            // made per entity with a single-id set.
            ArchivesTypeEnum typeEnum = ArchivesTypeEnum.fromValueAbsolute(value.getEntityType());
            //2.发票状态更新
            archiveExceptionService.exceptionWithOutProcess(ExceptionRecordData.builder()
                    .typeEnum(typeEnum).ids(Collections.singleton(key)).exceptionType(ExceptionRuleIdEnum.INNER_NOT_HAS_RELATION).isAdd(true).build());

        });

    }

    /**
     * The query runs on the archive context chosen for typeEnum, with status BorrowStatus._1. Each
     * row's "id" becomes an Archive of that type. The returned map holds at most the one key,
     * typeEnum, and is empty when no row matches.
     */
    private Map<ArchivesTypeEnum, List<Archive>> getNeedBorrowedArchives(ArchivesTypeEnum typeEnum, Set<Long> entityIds) {
        //查询借阅中的档案,按类型分组
        Map<ArchivesTypeEnum, List<Archive>> borrowUpdates = Maps.newHashMap();
        List<Map<String, Object>> borrowedArchives = archiveContext.choose(typeEnum).listArchive(entityIds, BorrowStatus._1);
        if (CollectionUtils.isNotEmpty(borrowedArchives)) {
            List<Archive> updateArchives = borrowedArchives.stream().map(m -> new Archive(CommonTools.getLong(m.get("id")), typeEnum)).collect(Collectors.toList());
            borrowUpdates.put(typeEnum, updateArchives);
        }
        return borrowUpdates;
    }
}
