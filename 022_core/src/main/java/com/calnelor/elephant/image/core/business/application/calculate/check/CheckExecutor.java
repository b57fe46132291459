/*
 * Runs one rule check for a tenant and category and returns results grouped by check type. check
 * validates its inputs, then init builds a fresh CheckContext holding user and system configs
 * keyed by code, a CheckPath over both, the registered checks for the category, an empty result
 * map per check type and an empty path log list. A new CheckEngine executes against that context,
 * and printLog then writes the path log at debug level and reports per-type pass/fail, details and
 * costs as log points. Nothing is cached across calls; each request builds its own context and
 * engine.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfig;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigMapper;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigService;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.CheckEngine;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.CheckPath;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.Check;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckRegistry;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckTypeEnum;
import com.calnelor.general.utils.json.JsonUtil;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.CheckType;
import com.calnelor.xlog.core.model.LogContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 检测执行器：
 * 加载用户和系统检查配置，构建解析路径，执行检查引擎并记录日志
 */

@Slf4j
@Component
public class CheckExecutor implements Validator {

    /**
     * The three injected collaborators are the only state the executor holds.
     */
    private final ApplicationContext applicationContext;

    private final CheckConfigService checkConfigService;

    private final CheckConfigMapper checkConfigMapper;

    private CheckContext init(String tenantCode, String category, CheckParams checkParams) {

        CheckContext checkContext = new CheckContext();
        checkContext.setCheckParams(checkParams);

        // A new CheckConfig is created per call from the two injected beans to load both config
        // lists.
        CheckConfig checkConfig = new CheckConfig(checkConfigService, checkConfigMapper);

        List<CheckConfigDTO> userConfigs = checkConfig.loadUserConfigs(tenantCode, category);
        // Keyed by config code in load order; if two configs share a code, the first loaded is
        // kept and the later one dropped.
        LinkedHashMap<String, CheckConfigDTO> userConfigMap = userConfigs.stream().collect(Collectors.toMap(CheckConfigDTO::getCode, Function.identity(), (o1, o2) -> o1, LinkedHashMap::new));
        checkContext.setUserConfigMap(userConfigMap);

        List<CheckConfigDTO> systemConfigs = checkConfig.loadSystemConfigs(tenantCode, category);
        // Same rule for system configs; the user and system maps are separate, so one code may
        // appear in both.
        LinkedHashMap<String, CheckConfigDTO> systemConfigMap = systemConfigs.stream().collect(Collectors.toMap(CheckConfigDTO::getCode, Function.identity(), (o1, o2) -> o1, LinkedHashMap::new));
        checkContext.setSystemConfigMap(systemConfigMap);

        CheckPath checkPath = new CheckPath(userConfigMap, systemConfigMap);
        checkContext.setCheckPath(checkPath);

        // Check implementations come from the static registry for the category, not from the
        // Spring context.
        Map<String, Check> checkMap = CheckRegistry.getChecks(category);
        checkContext.setCheckMap(checkMap);

        // 检查结果map
        Map<String, Map<String,String>> check = new LinkedHashMap<>(CheckTypeEnum.values().length);
        // Seeding one empty map per CheckTypeEnum code puts every type key in the result even when
        // no check writes to it.
        for (CheckTypeEnum checkTypeEnum : CheckTypeEnum.values()) {
            check.put(checkTypeEnum.getCode(), new LinkedHashMap<>());
        }

        checkContext.setCheckResult(check);

        // 检查日志记录
        checkContext.setPathLogs(new ArrayList<>());
        return checkContext;
    }

    public Map<String, Map<String, String>> check(String tenantCode, String category, CheckParams checkParams) {
        log.debug("接收到检测请求,tenantCode:{},checkKey:{},entity:{}",tenantCode,category,checkParams.getParams());

        // Tenant, category and params are validated before any config is loaded.
        checkEmpty(tenantCode,"检测失败：租户ID不能为空");
        checkEmpty(category,"检测失败：检测类别不能为空");
        checkNull(checkParams,"检测失败：检测主体不能为空");

        CheckContext checkContext = this.init(tenantCode, category, checkParams);

        CheckEngine checkEngine = new CheckEngine(applicationContext);
        checkEngine.execute(checkContext);

        // Logging runs after execution, and failures while building log points are caught inside
        // printLog, so they do not change the returned result.
        this.printLog(checkContext);

        return checkContext.getCheckResult();
    }

    private void printLog(CheckContext checkContext) {
        // A set per type keeps only distinct pass values, so duplicates collapse: many passing
        // checks still give {true}.
        SetMultimap<String, Boolean> checkResults = HashMultimap.create();
        // 确保以下key一定存在
        checkResults.put(CheckType.EXCEPTION.code(), true);
        checkResults.put(CheckType.WARNING.code(), true);
        // These keep every (checkCode, pass) and (checkCode, nanoTime) pair per type in path-log
        // order, for the details and cost log points.
        ListMultimap<String, Entry<String, Boolean>> checkResultMap = ArrayListMultimap.create();
        ListMultimap<String, Entry<String, Long>> checkResultCostMap = ArrayListMultimap.create();

        log.debug("检测执行路径：========================");
        checkContext.getPathLogs().forEach(pathLog ->{
            log.debug(pathLog.getNanoTime() + "\t" + pathLog.getCheckCode() + "\t" + pathLog.getName() + "\t" + pathLog.isPass() + "\t" + (ValidatorUtil.isNotEmpty(pathLog.getGroup()) ? pathLog.getGroup() : "无分组") + "\t" + (ValidatorUtil.isNotEmpty(pathLog.getType()) ? pathLog.getType() : "正常") + "\t"+ (ValidatorUtil.isNotEmpty(pathLog.getMessage()) ? pathLog.getMessage() : "")+ "\t");
            // Path logs with a blank type are printed but left out of all three multimaps, so they
            // count toward no type.
            if(StringUtils.isNotBlank(pathLog.getType())) {
                checkResults.put(pathLog.getType(), pathLog.isPass());
                checkResultMap.put(pathLog.getType(), Maps.immutableEntry(pathLog.getCheckCode(), pathLog.isPass()));
                checkResultCostMap.put(pathLog.getType(), Maps.immutableEntry(pathLog.getCheckCode(), pathLog.getNanoTime()));
            }
        });

        try {
            checkResults.asMap().forEach((type, result) -> {
                // A type passes when its set holds at most one value; for the seeded EXCEPTION and
                // WARNING types the set is {true} until a failed check adds false, making the size
                // 2 and the point false.
                LogContext.setLogPoint("check" + type, CollectionUtils.size(result) <= 1);
                List<Entry<String, Boolean>> details = checkResultMap.get(type);
                if(CollectionUtils.isNotEmpty(details)) {
                    LogContext.setLogPoint("check" + type + "details", JsonUtil.toJsonString(details));
                }
                // details is never null because ArrayListMultimap.get returns an empty list for a
                // missing key, so the success and failed points are written for every type, as
                // empty JSON lists for seeded types with no path logs.
                LogContext.setLogPoint("check"+type+"success", JsonUtil.toJsonString(
                        details.stream()
                                .filter(e -> BooleanUtils.isTrue(e.getValue()))
                                .map(Entry::getKey)
                                .collect(Collectors.toList())));
                LogContext.setLogPoint("check"+type+"failed", JsonUtil.toJsonString(
                        details.stream()
                                .filter(e -> BooleanUtils.isFalse(e.getValue()))
                                .map(Entry::getKey)
                                .collect(Collectors.toList())));
                // The cost point pairs each check code with its path log's nanoTime value.
                List<Entry<String, Long>> costs = checkResultCostMap.get(type);
                if(CollectionUtils.isNotEmpty(costs)) {
                    LogContext.setLogPoint("check" + type + "cost", JsonUtil.toJsonString(costs));
                }
            });
        } catch (Exception e) {
            // The error is logged and swallowed so that check still returns its result.
            log.error("", e);
        }
    }


    public CheckExecutor(ApplicationContext applicationContext, CheckConfigService checkConfigService, CheckConfigMapper checkConfigMapper) {
        this.applicationContext = applicationContext;
        this.checkConfigService = checkConfigService;
        this.checkConfigMapper = checkConfigMapper;
    }
}
