/*
 * Builds a check chain for one tenant and check key from JSON kept in the config dictionary.
 * getCheckConfig reads the tenant's check_config string, parses it as a JSON array, and takes the
 * first object whose code equals the key, returning its category and checkList. getChain turns
 * each checkList item into a CheckNode or CheckCondition keyed by its code, in list order, then
 * picks the start element and wraps them all in a CheckChain.
 */
package com.calnelor.elephant.image.core.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckChainConfig;
import com.calnelor.elephant.basecommon.check.chain.CheckChain;
import com.calnelor.elephant.basecommon.check.chain.CheckCondition;
import com.calnelor.elephant.basecommon.check.chain.CheckElement;
import com.calnelor.elephant.basecommon.check.chain.CheckNode;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;

import io.vavr.Tuple2;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 默认配置
 */
public class DefaultCheckChainConfig implements CheckChainConfig, Validator {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public static final String CHECK_CONFIG = "check_config";


    @Autowired
    private ConfigDictionaryService configDictionaryService;

    @Override
    public CheckChain getChain(Long tenantId, String checkKey) {
        // 查询检测链路
        Tuple2<String, JSONArray> tuple = getCheckConfig(tenantId, checkKey);
        String category = tuple._1;
        JSONArray checkList = tuple._2;
        // 校验参数配置
        checkEmpty(category, "检测类别不能为空");
        // 校验参数配置
        checkEmpty(checkList, "未找到可执行的检测链路");
        // 根据配置加载检测链路
        Map<String, CheckElement> elements = new LinkedHashMap<>();
        CheckElement startElement = null;
        // Example: checkList
        // [{code:a,type:node,checkType:x,next:b},{code:b,type:condition,expression:e}] with no
        // isStart flag yields elements a then b, and a becomes the start below.
        for (int i = 0; i < checkList.size(); i++) {
            JSONObject checkItem = checkList.getJSONObject(i);
            String code = checkItem.getString("code");
            String type = checkItem.getString("type");
            // fastjson's getBooleanValue gives false when the flag is absent.
            boolean isStart = checkItem.getBooleanValue("isStart");
            // Items whose type is neither node nor condition are skipped; a missing type is null
            // and makes this switch throw NullPointerException.
            switch (type) {
                // 检测节点
                case "node":
                    String checkType = checkItem.getString("checkType");
                    String next = checkItem.getString("next");
                    CheckNode node = new CheckNode(code, checkType, next);
                    // A repeated code replaces the earlier element but keeps its first position in
                    // the LinkedHashMap.
                    elements.put(code, node);
                    // When several items are flagged as start, the last flagged one wins.
                    if (isStart) {
                        startElement = node;
                    }
                    break;
                // 运行条件
                case "condition":
                    String expression = checkItem.getString("expression");
                    CheckCondition condition = new CheckCondition(code, expression);
                    elements.put(code, condition);
                    if (isStart) {
                        startElement = condition;
                    }
                    break;
            }
        }
        // 校验参数
        checkEmpty(elements, "检测链路为空");
        // 设置开始节点
        if (startElement == null) {
            // The map keeps insertion order, so the first loaded element becomes the start.
            startElement = elements.values().iterator().next();
        }
        // 构造对象并返回
        return new CheckChain(category, elements, startElement);
    }

    /**
     * 获取配置
     */
    private Tuple2<String, JSONArray> getCheckConfig(Long tenantId, String checkKey) {
        String checkConfigsStr = configDictionaryService.select(tenantId, CHECK_CONFIG);
        JSONArray checkConfigs = null;
        try {
            // A parse error is logged with the raw string and rethrown wrapped in
            // ElephantException.
            checkConfigs = JSON.parseArray(checkConfigsStr);
        } catch (Exception e) {
            logger.error(MessageFormat.format("检测链路配置格式异常，config:{0}", checkConfigsStr), e);
            throw new ElephantException(e);
        }
        checkEmpty(checkConfigs, "检测链路配置为空");
        // 查询检测链路
        for (int i = 0; i < checkConfigs.size(); i++) {
            JSONObject checkConfig = checkConfigs.getJSONObject(i);
            // Null or empty entries are skipped and the first matching code wins; a null checkKey
            // throws NullPointerException here.
            if (!ValidatorUtil.isEmpty(checkConfig) && checkKey.equals(checkConfig.getString("code"))) {
                // A missing checkList comes back as null, which getChain then passes to
                // checkEmpty.
                return new Tuple2<>(checkConfig.getString("category"), checkConfig.getJSONArray("checkList"));
            }
        }
        throw new ElephantException("检测链路配置为空");
    }
}
