/*
 * HTTP endpoints under /check list check configurations for a category, show and edit a
 * configuration's display texts, edit a configuration, and start data initialisation. All reads
 * and writes go through CheckConfigService. Each write first loads the stored record by the path
 * id and fails when it is absent. It then overwrites the body's tenant with the caller's tenant
 * code and its identifying fields with the stored values before saving.
 */
package com.calnelor.elephant.image.controller.check;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.controller.check.domain.CheckUserConfigDTO;
import com.calnelor.elephant.image.controller.check.process.CheckDataInitProcess;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigService;
import com.calnelor.imagesaas.dict.CheckCategory;
import com.calnelor.imagesaas.entity.CheckDisplayText;
import com.calnelor.imagesaas.entity.CheckUserConfig;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

@ApiV1Image
public class CheckController {

    /**
     * Shared by every endpoint except init, which delegates to the process below.
     */
    private final CheckConfigService    checkConfigService;
    private final CheckDataInitProcess  checkDataInitProcess;

    /**
     * 列表
     */
    @ApiOperation("检测项列表")
    @GetMapping(value = "/check/{category}", produces = {"application/json"})
    public CommonResponse<List<CheckUserConfigDTO>> list(@PathVariable("category") String category) {
        IAuthorizedUser user = UserInfoHolder.get();
        // The category text is converted with CheckCategory.fromCode; configs come back keyed by
        // group, and each entry becomes one DTO in the map's iteration order.
        Map<String, List<CheckUserConfig>> userConfigGroupMap = checkConfigService.loadUserConfigsByGroup(user.getTenantCode(), CheckCategory.fromCode(category));
        List<CheckUserConfigDTO> dtoList = userConfigGroupMap.entrySet().stream().map(entry ->
                new CheckUserConfigDTO(entry.getKey(), entry.getValue())).collect(Collectors.toList());
        return CommonResponse.ok("成功", dtoList);
    }

    /**
     * 提示文案列表
     */
    @ApiOperation("检测项文案列表")
    @GetMapping(value = "/check/{id}/texts", produces = {"application/json"})
    public CommonResponse<List<CheckDisplayText>> texts(@PathVariable("id") Long id) {
        CheckUserConfig checkUserConfig = checkConfigService.loadUserConfig(id);
        if (checkUserConfig == null) {
            return CommonResponse.failed("配置不存在");
        }
        // The loaded config is tagged with the caller's tenant code before its texts are loaded,
        // so the texts are resolved for that tenant rather than the one stored.
        checkUserConfig.setTenant(UserInfoHolder.get().getTenantCode());
        return CommonResponse.ok("成功", checkConfigService.loadDisplayTexts(checkUserConfig));
    }

    /**
     * 保存
     */
    @ApiOperation("检测项更新")
    @PutMapping(value = "/check/{id}", produces = {"application/json"})
    public CommonResponse<Boolean> saveUserConfig(@PathVariable("id") Long id,
                                        @RequestBody CheckUserConfig userConfig) {
        CheckUserConfig checkUserConfig = checkConfigService.loadUserConfig(id);
        if (checkUserConfig == null) {
            return CommonResponse.failed("配置不存在");
        }
        IAuthorizedUser user = UserInfoHolder.get();
        // Tenant, category, code, name, desc and group are taken from the stored record or the
        // caller, so only the remaining fields of the body take effect; the path id itself is not
        // copied onto the body.
        userConfig.setTenant(user.getTenantCode());
        userConfig.setCategory(checkUserConfig.getCategory());
        userConfig.setCode(checkUserConfig.getCode());
        userConfig.setName(checkUserConfig.getName());
        userConfig.setDesc(checkUserConfig.getDesc());
        userConfig.setGroup(checkUserConfig.getGroup());
        Integer count = checkConfigService.save(userConfig);
        // A zero or negative row count from save is reported as an update failure.
        if (count <= 0) {
            return CommonResponse.failed("更新失败");
        }
        return CommonResponse.ok("成功");
    }

    /**
     * 保存文案
     */
    @ApiOperation("检测项文案更新")
    @PutMapping(value = "/check/text/{id}", produces = {"application/json"})
    public CommonResponse<Boolean> saveDisplayText(@PathVariable("id") Long id,
                                                   @RequestBody CheckDisplayText displayText) {
        CheckDisplayText checkDisplayText = checkConfigService.loadDisplayText(id);
        if (checkDisplayText == null) {
            return CommonResponse.failed("文案配置不存在");
        }
        IAuthorizedUser user = UserInfoHolder.get();
        // Same pattern as saveUserConfig: tenant, category, code, key and desc are overwritten, so
        // only the other fields of the submitted text are saved.
        displayText.setTenant(user.getTenantCode());
        displayText.setCategory(checkDisplayText.getCategory());
        displayText.setCode(checkDisplayText.getCode());
        displayText.setKey(checkDisplayText.getKey());
        displayText.setDesc(checkDisplayText.getDesc());
        Integer count = checkConfigService.save(displayText);
        if (count <= 0) {
            return CommonResponse.failed("更新失败");
        }
        return CommonResponse.ok("成功");
    }

    /**
     * 初始化数据
     */
    @ApiOperation("初始化数据")
    @GetMapping("/check/init")
    public CommonResponse<Boolean> init() {
        // Runs the init process with an empty BaseRequest and returns its response as is.
        return checkDataInitProcess.execute(new BaseRequest());
    }

    /**
     * Spring supplies both services through this constructor, which lets the fields be final.
     */
    public CheckController(CheckConfigService checkConfigService,
                           CheckDataInitProcess checkDataInitProcess) {
        this.checkConfigService = checkConfigService;
        this.checkDataInitProcess = checkDataInitProcess;
    }

}
