/*
 * Turns the user and system config maps into a run plan and per-check decisions for CheckEngine.
 * executeList splits the configured checks into run lines, enable decides whether a check runs,
 * and type resolves the type logged for a passing check. The last two can apply an expression from
 * the system config, evaluated by ExpressionUtils with each check param as a variable. Both maps
 * are kept by reference, so later changes to them change the plan and decisions.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine;

import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.Check;
import com.calnelor.elephant.image.core.business.util.ExpressionUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class CheckPath {

    private static final Logger log = LoggerFactory.getLogger(CheckPath.class);

    private final LinkedHashMap<String, CheckConfigDTO> userConfigMap;
    private final LinkedHashMap<String, CheckConfigDTO> systemConfigMap;

    /**
     * 按检测路径拆分检测列表
     */
    public List<String[]> executeList(Map<String, Check> checkMap) {
        // Only codes in the user config map that have a registered check are planned; checks are
        // grouped by group() in first-seen order.
        Map<String, List<Check>> checksByGroup = userConfigMap.keySet().stream().map(checkCode -> checkMap.get(checkCode)).filter(check -> check != null).collect(Collectors.groupingBy(Check::group, LinkedHashMap::new, Collectors.toList()));
        // Checks with an empty group each get a line of their own, so a failing one never stops
        // another.
        List<String[]> serialList = Optional.ofNullable(checksByGroup.remove("")).orElse(new ArrayList<>()).stream().map(check -> new String[]{check.checkCode()}).collect(Collectors.toList());
        // Each named group becomes one line sorted by order(); the sort is stable, so ties keep
        // user config order, and single-check lines follow all grouped lines. Example: a(group
        // ""), b(g1, order 2), c(g1, order 1), d("") gives [[c, b], [a], [d]].
        List<String[]> executeList = checksByGroup.entrySet().stream()
                .map(entry -> entry.getValue()
                        .stream()
                        .sorted(Comparator.comparing(Check::order))
                        .map(Check::checkCode)
                        .toArray(String[]::new))
                .collect(Collectors.toList());
        executeList.addAll(serialList);
        return executeList;
    }

    /**
     * 检测条件是否通过
     */
    public boolean enable(String checkCode, CheckParams checkParams) {
        CheckConfigDTO userConfig = userConfigMap.get(checkCode);
        // A check with no user config, or one not enabled, never runs; otherwise it runs unless a
        // system config expression evaluates to false.
        if (userConfig != null && userConfig.isEnable()) {
            CheckConfigDTO systemConfig = systemConfigMap.get(checkCode);
            if (systemConfig == null) {
                return true;
            }
            if (ValidatorUtil.isEmpty(systemConfig.getEnableExpression())) {
                return true;
            }
            // Each param becomes an expression variable under its key.
            EvaluationContext context = new StandardEvaluationContext();
            checkParams.getParams().entrySet().forEach(entry -> context.setVariable(entry.getKey(), entry.getValue()));
            return ExpressionUtils.expression(systemConfig.getEnableExpression(), context, boolean.class);
        }
        return false;
    }

    /**
     * 检验类型
     */
    public String type(String checkCode, CheckParams checkParams) {
        CheckConfigDTO userConfig = userConfigMap.get(checkCode);
        // Returns null when the user config is missing or has no type.
        if (userConfig != null && !ValidatorUtil.isEmpty(userConfig.getType())) {
            CheckConfigDTO systemConfig = systemConfigMap.get(checkCode);
            if (systemConfig == null) {
                return userConfig.getType();
            }
            if (ValidatorUtil.isEmpty(systemConfig.getTypeExpression())) {
                return userConfig.getType();
            }
            EvaluationContext context = new StandardEvaluationContext();
            checkParams.getParams().entrySet().forEach(entry -> context.setVariable(entry.getKey(), entry.getValue()));
            String type = ExpressionUtils.expression(systemConfig.getTypeExpression(), context, String.class);
            // An empty expression result falls back to the user type, so the expression can
            // override the type but not clear it.
            if (ValidatorUtil.isEmpty(type)) {
                return userConfig.getType();
            }
            return type;
        }
        return null;
    }


    public CheckPath(LinkedHashMap<String, CheckConfigDTO> userConfigMap, LinkedHashMap<String, CheckConfigDTO> systemConfigMap) {
        this.userConfigMap = userConfigMap;
        this.systemConfigMap = systemConfigMap;
    }
}
