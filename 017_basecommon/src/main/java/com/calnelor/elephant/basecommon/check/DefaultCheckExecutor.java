/*
 * Runs a tenant's configured check chain over one CheckParams and returns the results grouped by
 * check type, then by check code. It validates the inputs, then fetches the chain from
 * CheckChainConfig and the checks of the chain's category from CheckContext. It asks the chain for
 * one node at a time, runs the matching check and records its result, until the chain returns END.
 * The result map is put into the params before the loop, so each check and each nextNode call
 * receive the earlier nodes' results.
 */
package com.calnelor.elephant.basecommon.check;

import com.calnelor.elephant.basecommon.check.chain.CheckChain;
import com.calnelor.elephant.basecommon.check.chain.CheckNode;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.util.StopWatch;

/**
 * @ClassName DefaultCheckExecutor
 * @Description 检测链路执行器
 */
public class DefaultCheckExecutor implements CheckExecutor, Validator {


    private Logger logger = LoggerFactory.getLogger(getClass());

    private ExpressionParser parser = new SpelExpressionParser();

    @Autowired
    private CheckChainConfig checkConfig;
    @Autowired
    private CheckContext checkContext;

    @Override
    public Map<String, Map<String, Object>> check(Long tenantId, String checkKey, CheckParams checkParams) {
        logger.debug("接收到检测请求,tenantId:{},checkKey:{},entity:{}", tenantId, checkKey, checkParams);
        //1、参数校验
        checkEmpty(tenantId, "检测失败：租户ID不能为空");
        checkEmpty(checkKey, "检测失败：检测链路不能为空");
        checkNull(checkParams, "检测失败：检测链路不能为Null");


        Map<String, Map<String, Object>> update = new HashMap<>();
        // The returned map is this same object. putCheck first copies into it any results the
        // params already held.
        checkParams.putCheck(update);

        //2、查询检测点
        CheckChain checkChain = checkConfig.getChain(tenantId, checkKey);
        String category = checkChain.getCategory();
        Map<String, Check> checkMaps = checkContext.getChecks(category);
        // A category with no registered checks is treated as a configuration error, not as an
        // empty result.
        if (ValidatorUtil.isEmpty(checkMaps)) {
            String errorMessage = String.format("检测失败：不支持的检测类型或未配置检测配置。category:%s", category);
            throw new ElephantException(errorMessage);
        }

        //记录执行链路
        StopWatch watch = new StopWatch("链路检测");
        List<String> paths = new ArrayList<>();
        CheckNode node = checkChain.nextNode(checkParams);
        while (!CheckChain.END.equals(node)) {
            String code = node.getCode();
            //重复进入节点，视为环路
            if (paths.contains(code)) {
                throw new ElephantException(String.format("检测链路出现环路，重复进入节点：%s,请检查配置。", code));
            }
            watch.start(code);
            String checkType = node.getCheckType();
            Check check = checkMaps.get(code);
            if (check == null) {
                String errorMessage = String.format("检测失败：未找到tenantId:%s,category:%s,checkCode:%s的检测实现。", tenantId, category, code);
                throw new ElephantException(errorMessage);
            }

            if (!update.containsKey(checkType)) {
                update.put(checkType, new HashMap<>());
            }

            Map<String, Object> typeUpdate = update.get(checkType);
            // A check that throws gets a fixed retry message as its result and does not stop the
            // chain. The exception is only logged.
            try {
                String checkResult = check.check(checkParams);
                typeUpdate.put(code, checkResult);
            } catch (Exception e) {
                logger.error("检测异常", e);
                typeUpdate.put(code, "检测异常，请重试");

            }

            //记录
            paths.add(code);
            // The next node is fetched before the stopwatch task stops, so each timed span also
            // covers the lookup of the following node.
            node = checkChain.nextNode(checkParams);
            watch.stop();
        }
        logger.debug(watch.prettyPrint());
        logger.debug("执行链路：{}", StringUtils.join(paths, "==>"));

        return update;
    }

}
