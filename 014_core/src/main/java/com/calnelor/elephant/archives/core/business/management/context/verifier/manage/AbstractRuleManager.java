/*
 * Runs configured validation rules around a processing step that the subclass supplies, for one
 * archive record. ruleExecute checks the main data and the tenant, merges the default and
 * type-specific rule configurations and resolves each to its rule bean. It then runs the "pre"
 * rules, calls process and stores its result on the input, runs the "after" rules, and last sets
 * the record's exception_flag from its stored exception records. Both rule phases share one
 * exception list, which starts from records already stored for the entity.
 */
package com.calnelor.elephant.archives.core.business.management.context.verifier.manage;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveExceptionInfoRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.CommonRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ValudationRuleConfigRepository;
import com.calnelor.elephant.archives.core.business.management.context.verifier.BaseRule;
import com.calnelor.elephant.archives.core.business.management.context.verifier.BaseRuleData;
import com.calnelor.elephant.archives.core.business.management.context.verifier.RuleLoadBean;
import com.calnelor.elephant.archives.core.business.management.context.verifier.RuleManager;
import com.calnelor.elephant.archives.core.business.management.context.verifier.rule.AbstractRuleProcess;
import com.calnelor.elephant.archives.core.business.util.NumberUtils;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephantarchives.dict.RuleStrategy;
import com.calnelor.elephantarchives.entity.ArchiveExceptionInfo;
import com.calnelor.elephantarchives.entity.ValudationRuleConfig;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractRuleManager<T, R extends BaseRuleData<T>> implements RuleManager<T, R> {

    private static final Logger log = LoggerFactory.getLogger(AbstractRuleManager.class);

    @Autowired
    private ValudationRuleConfigRepository valudationRuleConfigRepository;

    @Autowired
    private RuleLoadBean ruleLoadBean;

    @Autowired
    private ArchiveExceptionInfoRepository archiveExceptionInfoRepository;

    @Autowired
    private CommonRepository commonRepository;

    @Autowired
    private ContextService contextService;

    @OqsTransactional
    @Override
    public T ruleExecute(R archiveMap) {
        if (MapUtils.isEmpty(archiveMap.getMainData())) {
            throw new ApplicationException("资料信息为空！");
        }
        Long tenantId = MapUtils.getLong(archiveMap.getMainData(), "tenant_id");
        // tenant_id must be positive because it selects the tenant's default rules.
        if (!NumberUtils.isPositive(tenantId)) {
            throw new ApplicationException("租户id为空！");
        }

        Long typeId = getTypeId(archiveMap);
        List<ValudationRuleConfig> list = getRuleList(typeId, tenantId);
        List<ValudationRuleConfig> filterList = filterRuleConfig(list);
        // Collectors.toMap throws IllegalStateException when two filtered configurations share a
        // rule class, so the filtered list must hold each class only once.
        Map<String, ValudationRuleConfig> configMap = filterList.stream().collect(Collectors.toMap(ValudationRuleConfig::getRuleClass, v -> v));
        //规则执行类实例
        List<AbstractRuleProcess<T, R>> ruleList = filterList.stream().map(config -> {
            AbstractRuleProcess<T, R> rule = ruleLoadBean.getRuleByClass(config.getRuleClass());
            if (rule == null) {
                log.error("未获取到规则执行类，class:{} name:{}", config.getRuleClass(),config.getRuleName());
            }
            return rule;
        }).filter(Objects::nonNull).collect(Collectors.toList());

        //错误信息
        List<ArchiveExceptionInfo> exceptionList = new ArrayList<>();

        // Only an existing record, one with a positive id, has stored exception records to seed
        // the list; a new record starts with an empty list.
        Long id = MapUtils.getLong(archiveMap.getMainData(), "id");
        if (NumberUtils.isPositive(id)) {
            List<ArchiveExceptionInfo> archiveExceptionInfos = archiveExceptionInfoRepository.listByEntityId(id);
            exceptionList.addAll(archiveExceptionInfos);
        }

        // Each rule picks its phase from its own configuration through getPosition, and a rule
        // that returns neither "pre" nor "after" is never run. Sorting by getOrder sets the run
        // order, and stream sorting keeps tied rules in configuration order.
        List<AbstractRuleProcess<T, R>> preRuleList = ruleList.stream().filter(rule -> {
            ValudationRuleConfig config = configMap.get(rule.getClassName());
            return "pre".equals(rule.getPosition(config));
        }).sorted(Comparator.comparingInt(BaseRule::getOrder)).collect(Collectors.toList());

        log.info("开始执行前置规则");

        preRuleList.forEach(rule -> {
            ValudationRuleConfig config = configMap.get(rule.getClassName());

            log.info("开始执行,name{},class:{}",config.getRuleName(),config.getRuleClass());

            rule.execute(archiveMap, config, exceptionList);
        });

        // The result is stored on the input before any after rule runs.
        T result = process(archiveMap);
        archiveMap.setProcessResult(result);

        List<AbstractRuleProcess<T, R>> afterRuleList = ruleList.stream().filter(rule -> {
            ValudationRuleConfig config = configMap.get(rule.getClassName());
            return "after".equals(rule.getPosition(config));
        }).sorted(Comparator.comparingInt(BaseRule::getOrder)).collect(Collectors.toList());

        log.info("开始执行后置规则");

        // The id is read again after process, so from here on the code uses any id that process or
        // a pre rule wrote into the main data.
        id = MapUtils.getLong(archiveMap.getMainData(), "id");
        if (NumberUtils.isPositive(id)) {
            List<ArchiveExceptionInfo> archiveExceptionInfos = archiveExceptionInfoRepository.listByEntityId(id);
            exceptionList.addAll(archiveExceptionInfos);
        }

        afterRuleList.forEach(rule -> {
            ValudationRuleConfig config = configMap.get(rule.getClassName());

            log.info("开始执行,name{},class:{}",config.getRuleName(),config.getRuleClass());

            rule.execute(archiveMap, config, exceptionList);
        });

        // The flag is computed from the exception records stored after all rules have run, not
        // from the in-memory list.
        List<ArchiveExceptionInfo> archiveExceptionInfos = archiveExceptionInfoRepository.listByEntityId(id);

        // Only records whose type equals the EXCEPTION strategy code count. For example, three
        // records of other types give a count of 0 and the flag NO.
        long count = archiveExceptionInfos.stream().filter(exception -> RuleStrategy.EXCEPTION.getCode().equals(exception.getType())).count();
        Map<String, Object> map = Maps.newHashMap();
        if (count > 0) {
            map.put("exception_flag", YesOrNoEnum.YES.getCode());
        } else {
            map.put("exception_flag", YesOrNoEnum.NO.getCode());
        }
        commonRepository.updateArchive(archiveMap.getEntityType(), id, map);
        return result;
    }

    /**
     * Merges the tenant's default configurations with those for the type, and the type's
     * configuration wins when both share a rule class. With defaults A and B, and type
     * configurations B2 (B's class) and C, the result is A, then B2 and C in hash-map order. A
     * non-positive typeId yields only the defaults, and duplicate rule classes within the type
     * list make toMap throw.
     */
    private List<ValudationRuleConfig> getRuleList(Long typeId, Long tenantId) {
        Map<String, ValudationRuleConfig> typeMap = Maps.newHashMap();
        if (NumberUtils.isPositive(typeId)) {
            List<ValudationRuleConfig> valudationRuleConfigs = valudationRuleConfigRepository.listByTypeId(typeId);
            //有类型id的通过typeid查询
            typeMap.putAll(valudationRuleConfigs.stream().collect(Collectors.toMap(ValudationRuleConfig::getRuleClass, v -> v)));
        }
        List<ValudationRuleConfig> defaultList = valudationRuleConfigRepository.listByDefault(tenantId);

        List<ValudationRuleConfig> list = new ArrayList<>();
        defaultList.forEach(config -> {
            if (typeMap.get(config.getRuleClass()) == null) {
                list.add(config);
            }
        });
        list.addAll(new ArrayList(typeMap.values()));

        return list;
    }

    /**
     * The subclass does the actual processing of the record here, after the pre rules and before
     * the after rules in ruleExecute.
     */
    protected abstract T process(R archiveMap);

}
