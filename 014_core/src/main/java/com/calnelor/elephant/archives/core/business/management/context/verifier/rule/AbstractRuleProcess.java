/*
 * Runs one configured validation rule against incoming data and keeps stored exception marks in
 * line with the outcome. execute parses the config's JSON parameter, lets the subclass validate it
 * with checkParam, then calls the subclass's process to decide whether the rule is hit. A hit
 * under the reject strategy aborts with the prompt text. Under any other strategy a hit saves one
 * ArchiveExceptionInfo per rule and adds it to the caller's exceptionList. A miss under a
 * non-reject strategy cancels that rule's mark and drops it from the list, so the list is shared
 * state across successive rule calls on the same data.
 */
package com.calnelor.elephant.archives.core.business.management.context.verifier.rule;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveExceptionInfoRepository;
import com.calnelor.elephant.archives.core.business.management.context.verifier.BaseRule;
import com.calnelor.elephant.archives.core.business.management.context.verifier.BaseRuleData;
import com.calnelor.elephant.archives.core.business.util.NumberUtils;
import com.calnelor.elephantarchives.dict.RuleStrategy;
import com.calnelor.elephantarchives.dict.RuleType;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.ArchiveExceptionInfo;
import com.calnelor.elephantarchives.entity.ValudationRuleConfig;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 抽象规则处理
 */
public abstract class AbstractRuleProcess<T, R extends BaseRuleData<T>> implements BaseRule<T, R> {

    private static final Logger log = LoggerFactory.getLogger(AbstractRuleProcess.class);

    @Autowired
    private ArchiveExceptionInfoRepository archiveExceptionInfoRepository;

    @Override
    public String getClassName() {
        // Only the first character is lowercased, so RuleCheckDemo becomes ruleCheckDemo, which
        // matches Spring's default bean name for a plain @Service class.
        String className = this.getClass().getSimpleName();
        String small = className.substring(0, 1).toLowerCase();
        return small + className.substring(1);
    }

    @Override
    public void execute(R request, ValudationRuleConfig config, List<ArchiveExceptionInfo> exceptionList) {
        // A missing config fails the whole call instead of skipping the rule.
        if(config == null){
            throw new ApplicationException("未获取到规则配置！");
        }
        // A blank ruleParam leaves an empty object, so checkParam sees missing keys rather than a
        // null argument.
        JSONObject jsonObject = new JSONObject();
        if(StringUtils.isNotBlank(config.getRuleParam())){
            try {
                jsonObject = JSONObject.parseObject(config.getRuleParam());
            }catch (Exception e){
                log.error("配置参数异常，json转换,",e);
                throw new ApplicationException("配置参数异常，请联系管理员重新配置！");
            }
        }
        log.info("开始检查配置参数。。");
        // Parameters are checked before process runs, so a bad config throws even when the rule
        // would not be hit.
        checkParam(config, jsonObject);
        // The id is required only when a mark must be stored or cancelled; null tenant values are
        // copied into the mark as null.
        Long id = MapUtils.getLong(request.getMainData(), "id");
        Long tenantId = MapUtils.getLong(request.getMainData(),"tenant_id");
        String tenantCode = MapUtils.getString(request.getMainData(),"tenant_code");
        boolean flag;
        try {
            //执行
            flag = this.process(request, jsonObject);
        }catch (Exception e){
            // A failure inside process is logged with the rule class and parameters, and the
            // method returns without rethrowing, leaving exceptionList and the stored marks
            // untouched.
            log.error(StrUtil.format("规则执行异常!class:{},param:{}",
                    config.getRuleClass(), config.getRuleParam()), e);
            return;
        }
        // A mark matches when its ruleId equals the config id; only the first match is used.
        Optional<ArchiveExceptionInfo> any = exceptionList.stream()
                .filter(exception -> config.getId().equals(exception.getRuleId())).findFirst();
        //结果为true,处理异常信息
        if(flag){
            //异常信息拦截
            if(RuleStrategy.REJECT.getCode().equals(config.getStrategy())){
                // The reject strategy throws the prompt info before any mark is written, which
                // stops the caller's rule run.
                log.info("命中规则-拒绝");
                throw new ApplicationException(config.getPromptInfo());
            }
            log.info("命中规则-标记");
            //存储异常信息
            if(!NumberUtils.isPositive(id)){
                // Marking needs a positive id, so an id of 0 or null throws here.
                throw new ApplicationException("资料id为空！请检查规则配置");
            }
            // A mark already in the list for this rule is neither saved again nor added twice.
            // This only prevents duplicates when the caller preloads the entity's existing marks
            // into the list.
            if(!any.isPresent()){
                ArchiveExceptionInfo archiveExceptionInfo = new ArchiveExceptionInfo();
                archiveExceptionInfo.setEntityId(id);
                if(request.getEntityType() != null){
                    // The entity type is stored as the string form of its value and is left unset
                    // when the request has none.
                    archiveExceptionInfo.setEntityType(request.getEntityType().getValue().toString());
                }
                archiveExceptionInfo.setInfo(config.getPromptInfo());
                archiveExceptionInfo.setRuleId(config.getId());
                archiveExceptionInfo.setRuleType(config.getRuleType());
                // The type column records the strategy code, which RuleCheckRelationOverall later
                // filters on with RuleStrategy.EXCEPTION.
                archiveExceptionInfo.setType(config.getStrategy());
                archiveExceptionInfo.setTenantId(tenantId);
                archiveExceptionInfo.setTenantCode(tenantCode);
                archiveExceptionInfoRepository.save(archiveExceptionInfo);
                // Adding the mark to the list lets later rules in the same run find it.
                exceptionList.add(archiveExceptionInfo);
            }
        }else{
            //当不命中规则,判断是否为存在异常,存在异常则取消
            log.info("未命中规则");
            // A miss on a reject-strategy rule does nothing, since those rules never store marks.
            if(!RuleStrategy.REJECT.getCode().equals(config.getStrategy())){
                if(!NumberUtils.isPositive(id)){
                    throw new ApplicationException("资料id为空！请检查规则配置");
                }
                //取消异常信息
                if(any.isPresent()){
                    log.info("未命中规则-取消标记");
                    // The mark is cancelled by flag rather than deleted, and it is removed from
                    // the list by id so that a later hit in this run saves a new one.
                    ArchiveExceptionInfo updateInfo = new ArchiveExceptionInfo();
                    updateInfo.setId(any.get().getId());
                    updateInfo.setIsCancel(UniteYesNo._1.getCode());
                    archiveExceptionInfoRepository.update(updateInfo);
                    exceptionList.removeIf(exception -> exception.getId().equals(any.get().getId()));
                }
            }
        }
    }

    /**
     * 检查属性参数
     * @param config 配置
     * @param jsonObject 规则参数
     */
    public abstract void checkParam(ValudationRuleConfig config, JSONObject jsonObject);

    /**
     * 规则处理
     *
     * @param request   请求
     * @param jsonObject  规则参数
     * @return 是否命中规则
     */
    protected abstract boolean process(R request, JSONObject jsonObject);


    /**
     * All collected problems are reported in one exception naming the rule type description, type
     * id and rule id; an empty or null list does nothing.
     */
    protected void assembleException(List<String> errors, ValudationRuleConfig config) {
        if (CollectionUtils.isNotEmpty(errors)) {
            throw new ApplicationException(StrUtil.format("{}类型id:{}规则配置配置不正确！规则id:{},{}",
                    RuleType.fromCode(config.getRuleType()).getDesc(), config.getTypeId(), config.getId(), errors));
        }
    }

}
