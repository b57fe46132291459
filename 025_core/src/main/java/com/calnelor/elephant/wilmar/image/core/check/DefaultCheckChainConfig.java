/*
 * Builds a CheckChain for a tenant and check key from a JSON array kept in the tenant's config
 * dictionary. getCheckConfig parses that array and takes the first object whose code equals the
 * key, returning its category and checkList. getChain then turns each checkList entry into a
 * CheckNode or CheckCondition, keyed by code, and picks the start element. Malformed JSON, an
 * empty config or no matching code each end in ElephantException.
 */
package com.calnelor.elephant.wilmar.image.core.check;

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
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;

import io.vavr.Tuple2;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DefaultCheckChainConfig implements CheckChainConfig, Validator {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Dictionary key read together with the tenant id to load the whole chain configuration array.
     */
    public static final String CHECK_CONFIG = "check_config";

    @Autowired
    private ConfigDictionaryService configDictionaryService;

    @Override
    public CheckChain getChain(Long tenantId, String checkKey) {
        // 1. 获取检测链配置
        Tuple2<String,JSONArray> tuple = getCheckConfig(tenantId, checkKey);
        String category = tuple._1;
        JSONArray checkList = tuple._2;

        checkEmpty(category, "检测类别不能为空");
        checkEmpty(checkList, "未找到可执行的检测链路");

        Map<String,CheckElement> elements = new HashMap<>();
        CheckElement startElement = null;
        // Each entry carries code and type; node entries also give checkType and next, and
        // condition entries give an expression. Entries of any other type are skipped, a repeated
        // code replaces the earlier element, and when several entries set isStart the last one
        // wins.
        for (int i=0;i<checkList.size();i++) {
            JSONObject checkItem = checkList.getJSONObject(i);
            String code = checkItem.getString("code");
            String type = checkItem.getString("type");
            boolean isStart = checkItem.getBooleanValue("isStart");;
            switch (type) {
                case "node":
                    String checkType = checkItem.getString("checkType");
                    String next = checkItem.getString("next");
                    CheckNode node = new CheckNode(code, checkType, next);
                    elements.put(code, node);
                    if (isStart) startElement = node;
                    break;
                case "condition":
                    String expression = checkItem.getString("expression");
                    CheckCondition condition = new CheckCondition(code, expression);
                    elements.put(code, condition);
                    if (isStart) startElement = condition;
                    break;
            }
        }

        // The fallback below looks up the code of checkList entry 0. With entries [A as node, B as
        // condition with isStart] B starts; with no isStart flag at all, A starts.
        checkEmpty(elements,"检测链路为空");

        // 未指定起始节点时取配置中的第一个节点
        if (startElement == null) startElement = elements.get(checkList.getJSONObject(0).getString("code"));

        return new CheckChain(category,elements, startElement);
    }

    /**
     * Expects config shaped like [{code, category, checkList:[...]}, ...]. Empty objects are
     * skipped and the first matching code wins. checkKey must be non-null because equals is called
     * on it.
     */
    private Tuple2<String, JSONArray> getCheckConfig(Long tenantId, String checkKey) {
        String checkConfigsStr = configDictionaryService.select(tenantId, CHECK_CONFIG);
        JSONArray checkConfigs = null;
        try {
            checkConfigs = JSON.parseArray(checkConfigsStr);
        } catch (Exception e) {
            // A parse failure is logged with the raw config text and rethrown wrapped in
            // ElephantException.
            logger.error(MessageFormat.format("检测链路配置格式异常，config:{0}",checkConfigsStr),e);
            throw new ElephantException(e);
        }

        checkEmpty(checkConfigs,"检测链路配置为空");

        for (int i = 0; i < checkConfigs.size(); i++) {
            JSONObject checkConfig = checkConfigs.getJSONObject(i);
            if (!ValidatorUtil.isEmpty(checkConfig) &&
                    checkKey.equals(checkConfig.getString("code"))) {
                return new Tuple2<>(checkConfig.getString("category"),checkConfig.getJSONArray("checkList"));
            }
        }
        // Reached when no entry's code matches checkKey; it reuses the empty-config message.
        throw new ElephantException("检测链路配置为空");
    }
}
