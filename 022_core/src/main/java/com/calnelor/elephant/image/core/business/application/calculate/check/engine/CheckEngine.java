/*
 * Runs the configured invoice checks for a CheckContext and writes the outcomes into the context's
 * shared result map and path log. execute takes run lines from the context's CheckPath, runs the
 * codes of each line in order, and ends a line at the first check that returns results. It then
 * calls customCheck, which can post the params to an HTTP endpoint and run extra checks from
 * custom settings. Those extra checks run through a context built by init that shares the same
 * check map, results and logs.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.PathLog;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.custom.CustomSettings;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.Check;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckTypeEnum;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class CheckEngine {

    private final ApplicationContext applicationContext;
    private static final Logger log = LoggerFactory.getLogger(CheckEngine.class);
    /**
     * Key of the custom settings in the system config map, and the code used to record a failure
     * of the whole custom step.
     */
    public static final String CUSTOM_CHECK_CODE = "custom_check";

    public CheckEngine(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }


    /**
     * Grouped lines come first and single-check lines last; each check is timed from its own
     * start.
     */
    public void execute(CheckContext checkContext) {
        List<String[]> executeList = checkContext.getCheckPath().executeList(checkContext.getCheckMap());
        executeList.forEach(executeLine -> {
            for (String checkCode : executeLine) {
                long start = System.nanoTime();
                CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(checkCode, new CheckConfigDTO());
                Check check = checkContext.getCheckMap().get(checkCode);
                // Codes with no registered check are logged and skipped; the rest of the line
                // still runs.
                if (check == null) {
                    log.warn("checkCode:{}不存在检测类", checkCode);
                    continue;
                }
                // The builder starts as passing and is reused for every entry this check logs.
                PathLog.PathLogBuilder pathLogBuilder = PathLog.builder().checkCode(checkCode).name(userConfig.getName()).group(check.group()).pass(true);
                try {
                    // Checks that are disabled or fail their condition leave no result and no log.
                    if (checkContext.getCheckPath().enable(checkCode, checkContext.getCheckParams())) {
                        List<CheckResult> checkResults = check.check(checkContext);
                        if (!ValidatorUtil.isEmpty(checkResults)) {
                            checkResults.forEach(checkResult -> {
                                checkContext.getPathLogs().add(pathLogBuilder.type(checkResult.getCheckType()).message(checkResult.getMessage()).pass(false).nanoTime(System.nanoTime() - start).build());
                                // The result map must already hold an inner map for each type a
                                // check returns; a repeated type keeps the last message for this
                                // code.
                                checkContext.getCheckResult().get(checkResult.getCheckType()).put(checkCode, checkResult.getMessage());
                            });
                            // Ends this line only: for line [c, b], a result from c means b is
                            // never run, while the next line still runs.
                            break;
                        }
                        // Passing checks log the type CheckPath resolves, which is null when the
                        // user config has no type.
                        String type = checkContext.getCheckPath().type(checkCode, checkContext.getCheckParams());
                        checkContext.getPathLogs().add(pathLogBuilder.type(type).checkCode(checkCode).nanoTime(System.nanoTime() - start).build());
                    }
                } catch (Exception e) {
                    // An exception is recorded under the EXCEPTION type but does not end the line,
                    // so the next check still runs.
                    log.error("检测异常", e);
                    checkContext.getCheckResult().get(CheckTypeEnum.EXCEPTION.getCode()).put(checkCode, "发票校验中遇到问题，请尝试点击[编辑]再点击[保存];");
                    checkContext.getPathLogs().add(pathLogBuilder.message("检测异常").nanoTime(System.nanoTime() - start).pass(false).build());
                }
            }
        });
        customCheck(checkContext);
    }

    /**
     * Builds a context for the custom configs that shares params, check map, results and path logs
     * with the caller, so custom outcomes land in the same maps.
     */
    private CheckContext init(CheckContext checkContext, List<CheckConfigDTO> customConfigs) {
        CheckContext customContext = new CheckContext();
        customContext.setCheckParams(checkContext.getCheckParams());

        // Keeps config order; of two configs with the same code, the first wins.
        LinkedHashMap<String, CheckConfigDTO> userConfigMap = customConfigs.stream().collect(Collectors.toMap(CheckConfigDTO::getCode, Function.identity(), (o1, o2) -> o1, LinkedHashMap::new));
        customContext.setUserConfigMap(userConfigMap);

        // With no system configs, enable depends only on each custom config's flag, and type never
        // applies an expression.
        LinkedHashMap<String, CheckConfigDTO> systemConfigMap = new LinkedHashMap<>();
        customContext.setSystemConfigMap(systemConfigMap);

        CheckPath checkPath = new CheckPath(userConfigMap, systemConfigMap);
        customContext.setCheckPath(checkPath);

        customContext.setCheckMap(checkContext.getCheckMap());
        customContext.setCheckResult(checkContext.getCheckResult());
        customContext.setPathLogs(checkContext.getPathLogs());
        return customContext;
    }

    /**
     * Does nothing unless the CUSTOM_CHECK_CODE system config carries CustomSettings. The HTTP
     * step and the custom configs share one try, so an exception in the HTTP step skips the custom
     * configs.
     */
    public void customCheck(CheckContext checkContext) {
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CUSTOM_CHECK_CODE, new CheckConfigDTO());
        if (systemConfig == null) {
            return;
        }
        CustomSettings settings = systemConfig.getSettings(CustomSettings.class);
        if (settings == null) {
            return;
        }
        try {
            if (ValidatorUtil.isNotEmpty(settings.getHttpUrl())) {
                long start = System.nanoTime();
                // Sends the check params as a JSON object and expects a CommonResponse wrapping a
                // list of CheckResult.
                String response = HttpUtils.doJsonPost(settings.getHttpUrl(), JSON.toJSONString(checkContext.getCheckParams().getParams()));
                CommonResponse<List<CheckResult>> commonResponse = JSON.parseObject(response, new TypeReference<CommonResponse<List<CheckResult>>>() {
                });
                // Any other response code, or a null result list, records nothing.
                if (CommonResponse.OK.equals(commonResponse.getCode()) && commonResponse.getResult() != null) {
                    List<CheckResult> checkResults = commonResponse.getResult();
                    checkResults.forEach(result -> {
                        if (ValidatorUtil.isEmpty(result.getCheckType())) {
                            return;
                        }
                        // Remote results are filed under the check code they carry, which also
                        // serves as the log name; entries without a type are dropped above.
                        checkContext.getCheckResult().get(result.getCheckType()).put(result.getCheckCode(), result.getMessage());
                        checkContext.getPathLogs().add(PathLog.builder().checkCode(result.getCheckCode()).name(result.getCheckCode()).message(result.getMessage()).nanoTime(System.nanoTime() - start).build());
                    });
                }
            }
            if (ValidatorUtil.isNotEmpty(settings.getCustomConfigs())) {
                CheckContext customContext = init(checkContext, settings.getCustomConfigs());
                List<String[]> executeList = customContext.getCheckPath().executeList(customContext.getCheckMap());
                executeList.forEach(executeLine -> {
                    for (String checkCode : executeLine) {
                        long start = System.nanoTime();
                        CheckConfigDTO userConfig = customContext.getUserConfigMap().getOrDefault(checkCode, new CheckConfigDTO());
                        Check check = customContext.getCheckMap().get(checkCode);
                        // Entries logged here set no pass flag, and passing entries carry no type,
                        // unlike those from execute.
                        PathLog.PathLogBuilder pathLogBuilder = PathLog.builder().checkCode(checkCode).name(userConfig.getName()).group(check.group());
                        try {
                            if (customContext.getCheckPath().enable(checkCode, customContext.getCheckParams())) {
                                List<CheckResult> checkResults = check.check(customContext);
                                if (!ValidatorUtil.isEmpty(checkResults)) {
                                    checkResults.forEach(checkResult -> {
                                        customContext.getPathLogs().add(pathLogBuilder.type(checkResult.getCheckType()).message(checkResult.getMessage()).nanoTime(System.nanoTime() - start).build());
                                        customContext.getCheckResult().get(checkResult.getCheckType()).put(checkCode, checkResult.getMessage());
                                    });
                                    break;
                                }
                                customContext.getPathLogs().add(pathLogBuilder.nanoTime(System.nanoTime() - start).build());
                            }
                        } catch (Exception e) {
                            log.error("检测异常", e);
                            customContext.getCheckResult().get(CheckTypeEnum.EXCEPTION.getCode()).put(checkCode, "发票校验中遇到问题，请尝试点击[编辑]再点击[保存];");
                            customContext.getPathLogs().add(pathLogBuilder.message("检测异常").nanoTime(System.nanoTime() - start).build());
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any failure of the custom step is recorded once under CUSTOM_CHECK_CODE.
            log.error("自定义检测异常", e);
            checkContext.getCheckResult().get(CheckTypeEnum.EXCEPTION.getCode()).put(CUSTOM_CHECK_CODE, "定制检测异常，请重试;");
        }
    }
}
