/*
 * Seeds the standard check configuration from a bundled JSON file. initData reads check/init.json
 * into a map from category to config DTOs. process turns each DTO into a user config and saves it
 * through CheckConfigService. When the DTO carries an enable or type expression, process also
 * saves a system config. The user config's group comes from the check registered for that category
 * and code, or from the base group when none is registered or its group is empty.
 */
package com.calnelor.elephant.image.controller.check.process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigService;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.Check;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckRegistry;
import com.calnelor.imagesaas.dict.CheckGroup;
import com.calnelor.imagesaas.entity.CheckSystemConfig;
import com.calnelor.imagesaas.entity.CheckUserConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

/**
 * 初始化检测项：把 classpath 下 check/init.json（检测类别到检测配置的列表）保存为标准配置（不带租户），
 * 已有相同的标准配置时不再新增。
 */
@Component
public class CheckDataInitProcess extends AbstractProcess<BaseRequest, Boolean> {

    /**
     * The path is resolved by ClassPathResource, so the file must be packaged on the application
     * classpath.
     */
    private static final String INIT_DATA = "check/init.json";

    private final CheckConfigService checkConfigService;

    private final CheckConfigDTOMapper checkConfigDTOMapper;

    @Override
    protected CommonResponse<Boolean> process(BaseRequest request) throws RuntimeException {
        initData().forEach((category, configs) -> configs.forEach(config -> {
            // The registry may hold no check for a code that is present in the data. That case
            // falls back to the base group below.
            Check check = CheckRegistry.getChecks(category).get(config.getCode());
            CheckUserConfig userConfig = checkConfigDTOMapper.userMapping(config);
            userConfig.setCategory(category);
            userConfig.setGroup(check == null || ValidatorUtil.isEmpty(check.group()) ? CheckGroup.BASE.getCode() : check.group());
            // Every seeded user config is marked visible.
            userConfig.setVisiable(true);
            // The user config is saved before the system config. The category is set by hand on
            // each, because the mapper receives only the DTO.
            checkConfigService.save(userConfig);
            if (ValidatorUtil.isNotEmpty(config.getEnableExpression()) || ValidatorUtil.isNotEmpty(config.getTypeExpression())) {
                CheckSystemConfig systemConfig = checkConfigDTOMapper.systemMapping(config);
                systemConfig.setCategory(category);
                checkConfigService.save(systemConfig);
            }
        }));
        return CommonResponse.ok("成功", true);
    }

    private Map<String, List<CheckConfigDTO>> initData() {
        try (InputStream in = new ClassPathResource(INIT_DATA).getInputStream()) {
            // The file is read as UTF-8 and parsed with an anonymous TypeReference. This keeps the
            // generic Map<String, List<CheckConfigDTO>> type, so fastjson builds DTOs rather than
            // plain JSON objects.
            return JSON.parseObject(StreamUtils.copyToString(in, StandardCharsets.UTF_8),
                    new TypeReference<Map<String, List<CheckConfigDTO>>>() {
                    });
        } catch (IOException e) {
            // A missing or unreadable file becomes an ElephantException with the cause kept.
            // Because initData runs before the loop, this aborts the init before anything is
            // saved.
            throw new ElephantException("检测项初始化数据读取失败", e);
        }
    }

    /**
     * Constructor injection sets the two final fields once.
     */
    public CheckDataInitProcess(CheckConfigService checkConfigService, CheckConfigDTOMapper checkConfigDTOMapper) {
        this.checkConfigService = checkConfigService;
        this.checkConfigDTOMapper = checkConfigDTOMapper;
    }
}
