/*
 * Gathers every Spring bean of type AbstractRuleProcess into a map, keyed by bean name, once the
 * application context is set, and answers lookups by that name. checkRuleConfig needs that context
 * already set: it reads all stored rule configurations, finds the rule bean for each one and
 * passes it the parsed parameters to check.
 */
package com.calnelor.elephant.archives.core.business.management.context.verifier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.management.context.repository.ValudationRuleConfigRepository;
import com.calnelor.elephant.archives.core.business.management.context.verifier.rule.AbstractRuleProcess;
import com.calnelor.elephantarchives.entity.ValudationRuleConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class RuleLoadBean implements ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(RuleLoadBean.class);

    private ApplicationContext applicationContext;

    /**
     * Keys are the Spring bean names that getBeansOfType returns, so a configuration's rule class
     * is found only if it equals a bean name.
     */
    private final Map<String, AbstractRuleProcess> ruleBeanMap = new HashMap<>();

    /**
     * Returns null when no rule bean is registered under the given name, and callers must handle
     * that.
     */
    public AbstractRuleProcess getRuleByClass(String ruleClass){
        return ruleBeanMap.get(ruleClass);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
        log.info("开始加载规则实例");
        ruleBeanMap.putAll(applicationContext.getBeansOfType(AbstractRuleProcess.class));
        log.info("加载规则实例完成,{}", JSON.toJSONString(ruleBeanMap.keySet()));
    }

    public void checkRuleConfig(){
        log.info("开始校验规则配置...");
        ValudationRuleConfigRepository ruleConfigRepository = applicationContext.getBean(ValudationRuleConfigRepository.class);
        List<ValudationRuleConfig> all = ruleConfigRepository.listAll();
        all.forEach(config -> {
            AbstractRuleProcess process = ruleBeanMap.get(config.getRuleClass());
            if (process == null) {
                // Stops at the first configuration whose rule bean is missing, so the
                // configurations after it are not checked.
                throw new ApplicationException("未查询到规则typeId:" + config.getTypeId() + "class:" + config.getRuleClass());
            }
            // A blank or absent parameter string reaches checkParam as an empty JSON object
            // instead of being parsed.
            JSONObject jsonObject = new JSONObject();
            if (StringUtils.isNotBlank(config.getRuleParam())) {
                jsonObject = JSONObject.parseObject(config.getRuleParam());
            }
            log.info("开始校验规则class:{},param:{}", config.getRuleClass(), config.getRuleParam());
            process.checkParam(config,jsonObject);
        });
    }
}
