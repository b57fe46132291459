/*
 * Keeps per-entity exception records in step with an ExceptionRecordData event. For each entity id
 * in the event, it loads the existing records once in bulk and looks for one with the event's rule
 * id. An add event creates a record only when none exists. A cancel event marks an existing record
 * cancelled. The inner path writes only the exception table. The other path also sets or clears
 * the main archive's "exception_flag" column through CommonRepository.
 */
package com.calnelor.elephant.archives.core.business.management.context.verifier.service;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.ExceptionRuleIdEnum;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveExceptionInfoRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.CommonRepository;
import com.calnelor.elephant.archives.core.business.management.context.verifier.domain.ExceptionRecordData;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephantarchives.dict.RuleStrategy;
import com.calnelor.elephantarchives.dict.RuleType;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.ArchiveExceptionInfo;
import com.calnelor.xplat.galaxy.framework.context.ContextKeys;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ArchiveExceptionServiceImpl implements ArchiveExceptionService{


    private final ArchiveExceptionInfoRepository archiveExceptionInfoRepository;
    private final CommonRepository commonRepository;
    private final ContextService contextService;

    /**
     * 任务内部处理异常流水(处理规则为规则内有解决此异常的任务)
     * @param exceptionRecordData       异常处理追历数据
     */
    @Override
    public void exceptionInnerProcess(ExceptionRecordData exceptionRecordData) {
        recordException(exceptionRecordData, true);
    }

    /**
     * 任务内部处理异常流水(处理规则为规则内无解决此异常的任务)
     * @param exceptionRecordData
     */
    @Override
    public void exceptionWithOutProcess(ExceptionRecordData exceptionRecordData) {
        recordException(exceptionRecordData, false);
    }

    /**
     * isInner selects whether the main archive's exception flag is left untouched (true) or kept
     * in step (false). A null or empty id set does nothing.
     */
    private void recordException(ExceptionRecordData event, boolean isInner) {
        log.info("event listener archiveReceivedListener data:{}", event.toString());
        Set<Long> ids = event.getIds();
        if (CollectionUtils.isNotEmpty(ids)) {
            // One bulk query serves every id. An id with no entry gets an empty list, so it is
            // handled as having no record yet.
            Map<Long, List<ArchiveExceptionInfo>> exceptionMap = archiveExceptionInfoRepository.listByEntityIds(ids);
            ids.forEach(id -> {
                List<ArchiveExceptionInfo> exceptions = exceptionMap.get(id);
                if (CollectionUtils.isEmpty(exceptions)) {
                    exceptions = new ArrayList<>();
                }

                // Only the first record whose rule id equals the event's exception type value is
                // acted on.
                Optional<ArchiveExceptionInfo> hasExcepttion = exceptions.stream()
                        .filter(exception -> event.getExceptionType().getValue().equals(exception.getRuleId())).findFirst();
                if (hasExcepttion.isPresent()){
                    /** 当异常表中存在该发票对应的异常记录并且不写异常表 */
                    if (!event.isAdd()) {
                        /** 取消已存在的异常记录 */
                        hasExcepttion.get().setIsCancel(UniteYesNo._1.getCode());
                        archiveExceptionInfoRepository.update(hasExcepttion.get());
                        // The size counts every record loaded for the entity. For example, an
                        // entity holding records for two rule ids keeps its flag after one of them
                        // is cancelled. The flag is cleared only when the cancelled record was the
                        // sole one.
                        if (exceptions.size() == 1) { // cancel current one, no exception left
                            /**
                             * 异常数量为1 ，取消了1个异常后 已无该发票的异常，则非内部处理 更新主表异常标识为否
                             */
                            if (!isInner) {
                                Map<String, Object> data = Maps.newHashMap();
                                data.put("exception_flag", YesOrNoEnum.NO.getCode());
                                commonRepository.updateArchive(event.getTypeEnum(), id, data);
                            }
                        }
                    }
                } else {
                    // An add event for an entity that already has this rule id's record falls
                    // through without change, so repeated add events do not create duplicates.
                    if(event.isAdd()) {
                        /**
                         * 不存在该异常记录时新增异常
                         */
                        addException(id, event.getTypeEnum(), event.getExceptionType(), isInner);
                    }
                }

            });
        }
    }

    /**
     * Needs the tenant id in the request context to be a numeric string, because Long.valueOf
     * throws otherwise. The new record is stored as rule type _1 and strategy EXCEPTION. Its
     * entity type is the archive type's value as text, and its info text is the exception type's
     * name.
     */
    private void addException(Long id, ArchivesTypeEnum typeEnum, ExceptionRuleIdEnum expType, boolean isInner) {
        Long tenantId = Long.valueOf(contextService.get(ContextKeys.StringKeys.TENANTID_KEY));
        String tenantCode = contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY);
        ArchiveExceptionInfo exceptionInfo = new ArchiveExceptionInfo();
        exceptionInfo.setInfo(expType.getName());
        exceptionInfo.setRuleType(RuleType._1.getCode());
        exceptionInfo.setEntityType(typeEnum.getValue().toString());
        exceptionInfo.setType(RuleStrategy.EXCEPTION.getCode());
        exceptionInfo.setEntityId(id);
        exceptionInfo.setRuleId(expType.getValue());
        exceptionInfo.setTenantId(tenantId);
        exceptionInfo.setTenantCode(tenantCode);
        archiveExceptionInfoRepository.save(exceptionInfo);
        // On the non-inner path the archive row is flagged YES after the record is saved, so the
        // flag is never set without a stored record.
        if (!isInner) {
            Map<String, Object> data = Maps.newHashMap();
            data.put("exception_flag", YesOrNoEnum.YES.getCode());
            commonRepository.updateArchive(typeEnum, id, data);
        }
    }

    public ArchiveExceptionServiceImpl(ArchiveExceptionInfoRepository archiveExceptionInfoRepository, CommonRepository commonRepository, ContextService contextService) {
        this.archiveExceptionInfoRepository = archiveExceptionInfoRepository;
        this.commonRepository = commonRepository;
        this.contextService = contextService;
    }
}
