/*
 * Performs the automatic electronic lend and return of a borrow application. This happens either
 * when ArchivesGrantedCompletedListener calls it directly or when an entry fires from the
 * delayBorrow or delayBack Redis delayed queue. Each queue entry is a tuple of the marker key and
 * the application id; the handlers act only while that marker exists, and the return handler
 * deletes it afterwards. Both operations update the application's resource records first, then the
 * archives' own status grouped by archive type.
 */
package com.calnelor.elephant.archives.core.business.use.context.listener;

import com.calnelor.elephant.archives.core.business.entity.BorrowApplyEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.BorrowAttributeEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.infrastructure.CommonHelper;
import com.calnelor.elephant.archives.core.business.infrastructure.extention.annotation.DelayedQueueListener;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.general.GeneralResourceChange;
import com.calnelor.elephant.archives.core.business.management.context.service.GeneralStatusManageService;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.Archive;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephantarchives.dict.BorrowResourceStatus;
import com.calnelor.elephantarchives.dict.BorrowScope;
import com.calnelor.elephantarchives.dict.BorrowSituation;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.BorrowApplyInfo;
import com.calnelor.elephantarchives.entity.BorrowResource;

import io.vavr.Tuple2;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
@Slf4j
public class DelayedListener {

    /**
     * ArchivesGrantedCompletedListener adds entries under these queue names, and the listener
     * annotations below consume them, so both sides must use the same strings.
     */
    public static final String DELAY_BORROW_NAME = "delayBorrow";
    public static final String DELAY_BACK_NAME = "delayBack";

    private final BorrowService borrowService;
    private final GeneralStatusManageService generalStatusManageService;
    private final RedisService redisService;

    @DelayedQueueListener(name = DELAY_BORROW_NAME)
    public void onBorrow(Tuple2<String, Long> tuple2) {
        // The marker key is rebuilt from the application id, not taken from the tuple's first
        // element; if the marker has expired or been deleted, nothing happens.
        Optional.ofNullable(redisService.get(CommonHelper.getDelayId(tuple2._2()))).ifPresent(d-> borrowEffective(tuple2._1(), tuple2._2()));
    }

    @DelayedQueueListener(name = DELAY_BACK_NAME)
    public void onBack(Tuple2<String, Long> tuple2) {
        Optional.ofNullable(redisService.get(CommonHelper.getDelayId(tuple2._2()))).ifPresent(
            d->{
                try {
                    // A failure is logged, not rethrown, and the finally block deletes the marker
                    // either way, so any entry for this application still in a queue finds no
                    // marker and is skipped.
                    borrowExpire(tuple2._1(), tuple2._2());
                } catch (Exception e) {
                    log.error("延迟队列监听 处理归还 异常申请单:{}", tuple2._2(), e);
                } finally {
                    redisService.delete(tuple2._1());
                }
            });

    }

    /**
     * Marks the electronic-scope resources of the application as lent, then sets the matching
     * archives to lent electronically. Resources are picked by a substring match on the scope
     * code, so a scope string holding several codes still counts and a null scope is skipped.
     */
    public void borrowEffective(String delayId, Long borrowId) {
        List<BorrowResource> borrowResources = borrowService.listBorrowResources(borrowId);
        List<BorrowResource> eleResources = borrowResources.stream().filter(b -> StringUtils.contains(b.getBorrowScope(), BorrowScope.ELECTRONIC.getCode())).collect(Collectors.toList());
        List<Archive> eleArchives = eleResources.stream().map(r -> new Archive(r.getResourceId(), EnumUtil.fromValue(ArchivesTypeEnum.class, CommonTools.getInteger(r.getResourceType())))).collect(Collectors.toList());
        borrowService.updateBorrowResourceBorrowStatus(borrowId, eleArchives, BorrowScope.ELECTRONIC);

        //历史表更新成功后再更新档案表
        Map<ArchivesTypeEnum, List<Archive>> updateArchiveMap = eleResources.stream().collect(Collectors.groupingBy(r -> EnumUtil.fromValue(ArchivesTypeEnum.class, CommonTools.getInteger(r.getResourceType())), Collectors.mapping(a -> new Archive(a.getResourceId(), EnumUtil.fromValue(ArchivesTypeEnum.class, CommonTools.getInteger(a.getResourceType())), BorrowAttributeEnum.fromValueEnum(a.getBorrowAttribute())), Collectors.toList())));
        // Here the archives are grouped by type and carry each resource's borrow attribute, unlike
        // the plain list used for the resource-record update above; with no electronic resources
        // the map is empty.
        generalStatusManageService.updateJoinResources(GeneralResourceChange.buildLendElectronic(updateArchiveMap));

        log.info("申请单:{} 自动电子借出成功", delayId);
    }

    /**
     * 处理归还
     */
    public void borrowExpire(String delayId, Long borrowId) {
        // Paper-scope resources whose status is BorrowResourceStatus._2 are counted before the
        // electronic ones are marked returned; that count decides the application's final state.
        List<BorrowResource> borrowResources = borrowService.listBorrowResources(borrowId);
        List<BorrowResource> eleResources = borrowResources.stream().filter(b -> StringUtils.contains(b.getBorrowScope(), BorrowScope.ELECTRONIC.getCode())).collect(Collectors.toList());
        long countLend = borrowResources.stream().filter(b -> StringUtils.contains(b.getBorrowScope(), BorrowScope.PAPER.getCode())).filter(b -> BorrowResourceStatus._2.getCode().equals(b.getResourceStatus())).count();
        List<Archive> eleArchives = eleResources.stream().map(r -> new Archive(r.getResourceId(), EnumUtil.fromValue(ArchivesTypeEnum.class, CommonTools.getInteger(r.getResourceType())))).collect(Collectors.toList());
        borrowService.updateBorrowResourceReturnStatus(borrowId, eleArchives, BorrowScope.ELECTRONIC);

        // With countLend 0, the situation ends as ALL_BACK (the NOT from the constructor is
        // replaced) and the overdue flag is _0. With one of two paper resources at _2, countLend
        // is 1, so the situation is PART and the flag is _1.
        BorrowApplyEntity applyEntity = new BorrowApplyEntity(null, countLend == 0 ? BorrowSituation.NOT.getCode() : BorrowSituation.PART.getCode());
        applyEntity.setOverdueFlag(countLend > 0 ? UniteYesNo._1.getCode() : UniteYesNo._0.getCode());
        if (countLend == 0) {
            applyEntity.setBorrowSituation(BorrowSituation.ALL_BACK.getCode());
        }
        borrowService.updateBorrowApplySelective(borrowId, applyEntity);
        //历史表更新成功后再更新档案表
        Map<ArchivesTypeEnum, List<Archive>> updateArchiveMap = eleResources.stream().collect(Collectors.groupingBy(r -> EnumUtil.fromValue(ArchivesTypeEnum.class, CommonTools.getInteger(r.getResourceType())), Collectors.mapping(a -> new Archive(a.getResourceId(), EnumUtil.fromValue(ArchivesTypeEnum.class, CommonTools.getInteger(a.getResourceType())), BorrowAttributeEnum.fromValueEnum(a.getBorrowAttribute())), Collectors.toList())));
        // Uses the same grouping as borrowEffective, but the change is built as an electronic
        // revert.
        generalStatusManageService.updateJoinResources(GeneralResourceChange.buildRevertElectronic(updateArchiveMap));
        log.info("申请单:{} 自动电子归还成功", delayId);
    }

    private BorrowApplyInfo getBorrowApplyInfo(Long borrowId) {
        Map<String, Object> borrowApply = borrowService.getBorrowApply(borrowId, null);
        return BorrowApplyInfo.fromOQSMap(borrowApply);
    }

}
