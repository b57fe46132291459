/*
 * Builds configuration-page metadata for the current tenant. The request rid selects a
 * ConfigTypeEnum, which picks a schema template from SettingProperties and fills a data map that
 * the JET parser renders into JSON text. For BASE the data holds the tenant's base settings. For
 * WATERMARK it holds bill and ticket type options, the stored watermark config, and that config's
 * last updater name and update time. Rendering, parsing and enum resolution run after either
 * branch, and unparsable output yields a failed response.
 */
package com.calnelor.elephant.image.controller.common.process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.core.business.application.collect.bill.domain.BillTypeInfo;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeInfo;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.consts.ConfigTypeEnum;
import com.calnelor.elephant.image.core.business.consts.SettingProperties;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.facade.base.BaseFacade;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.general.core.web.parse.ExpressionSelector;
import com.calnelor.general.utils.EnumUtil;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.springframework.stereotype.Service;

@Service
public class GetConfigSettingProcess extends AbstractProcess<BaseRequest, Object> {

    private final ConfigSettingsService configSettingsService;
    private final SettingProperties settingProperties;
    private final ConfigService configService;
    private final BaseFacade baseFacade;

    @Override
    protected CommonResponse<Object> process(BaseRequest request) throws RuntimeException {
        // The rid carries the config type code, which EnumUtil resolves below; any other code
        // leaves the template null.
        String code = request.getRid();
        IAuthorizedUser user = UserInfoHolder.get();
        Map<String, Object> data = Maps.newHashMap();
        // 哪种类型的配置元数据
        String template = null;
        // 枚举验证
        ConfigTypeEnum typeEnum = EnumUtil.fromValue(ConfigTypeEnum.class, code);
        // 基础配置查询
        if (ConfigTypeEnum.BASE.equals(typeEnum)) {
            // 设置模版
            template = settingProperties.getBaseSchema();
            // 查询数据
            JSONObject baseConfig = configSettingsService.select(user.getTenantId(), false);
            // Keys put into data are the names the template receives when it is rendered.
            data.put("base", baseConfig);
            // 水印设置查询
        } else if (ConfigTypeEnum.WATERMARK.equals(typeEnum)) {
            // 设置模版
            template = settingProperties.getWaterSchema();
            // 获取类型
            Set<Option> billList = new LinkedHashSet<>();
            // 添加默认
            billList.add(new Option("全部", "all", EntityMeta.BaseBill.code()));

            // 查找本地配置的字典数据
            Optional.ofNullable(configService.selectDict(user.getTenantId(), DictEnum.BILL_TYPE_CONFIG.getCode(), BillTypeInfo.class))
                    .ifPresent(billTypeInfos -> billTypeInfos.stream().forEach(billTypeInfo ->
                            billTypeInfo.getBillType().forEach(billType -> billList.add(new Option(billType.getBoName(), billType.getBoCode(), billType.getBoCode())))));
            // The option list goes into the template as a JSON string rather than as objects.
            data.put("billList", com.alibaba.fastjson.JSON.toJSONString(billList));

            // 获取发票类型
            Set<Option> ticketList = new LinkedHashSet<>();
            // For tickets the value is the invoice type and the code is the bo code, so two
            // options with the same invoice type but different bo codes both stay in the set.
            ticketList.add(new Option("全部", "all", EntityMeta.Ticket.code()));
            Optional.ofNullable(configService.selectDict(user.getTenantId(), DictEnum.TICKET_TYPE_CONFIG.getCode(), TicketTypeInfo.class))
                    .ifPresent(ticketTypeInfos -> ticketTypeInfos.stream().forEach(ticketTypeInfo ->
                            ticketTypeInfo.getTicketType()
                                    .forEach(ticketType -> ticketList.add(new Option(ticketType.getInvoiceTypeName(), ticketType.getInvoiceType(), ticketType.getBoCode())))
                    ));
            data.put("ticketList", com.alibaba.fastjson.JSON.toJSONString(ticketList));
            // 获取配置文件
            // 1. 字典形式查询
            configService.selectDict(user.getTenantId(), DictEnum.WATERMARK_CONFIG.getCode());
            // 2. 对象形式查询
            JSONObject watermarkConfig = configService.selectDictObj(user.getTenantId(), DictEnum.WATERMARK_CONFIG.getCode(), JSONObject.class);
            data.put("config", watermarkConfig);
            // 最后修改相关信息
            ConditionQueryRequest dictRequest = new RequestBuilder()
                    .field(EntityMeta.ConfigDictionary.TENANT.code(), ConditionOp.eq, user.getTenantId())
                    .field(EntityMeta.ConfigDictionary.DICT_CODE.code(), ConditionOp.eq, DictEnum.WATERMARK_CONFIG.getCode())
                    .field(EntityMeta.ConfigDictionary.ENABLE.code(), ConditionOp.eq, YesNo._1.getCode())
                    .build();
            // Enabled watermark dictionary rows for this tenant are fetched; each row overwrites
            // the two update fields, so with several rows the last one returned wins.
            baseFacade.findByCondition(EntityMeta.ConfigDictionary.code(), dictRequest).getRows()
                    .forEach(map -> {
                        watermarkConfig.put(EntityMeta.ConfigDictionary.UPDATE_USER_NAME.code(), map.get(EntityMeta.ConfigDictionary.UPDATE_USER_NAME.code()));
                        watermarkConfig.put(EntityMeta.ConfigDictionary.UPDATE_TIME.code(), map.get(EntityMeta.ConfigDictionary.UPDATE_TIME.code()));
                    });
        }
        // The chosen schema is rendered with the data map, and the output must be JSON text for
        // the parse below to succeed.
        String result = ExpressionSelector.JET.getParser().parse(template, data);
        JSONObject retJson;
        try {
            retJson = JSON.parseObject(result);
        } catch (Exception e) {
            // The cause is only logged; the caller sees a generic message saying the metadata
            // template format is wrong.
            logger.error("", e);
            return CommonResponse.failed("配置元数据模板格式有误");
        }
        // 枚举解析
        settingProperties.analysisEnum(retJson);
        // Enum references inside retJson are resolved by SettingProperties before the JSON is
        // returned.
        return CommonResponse.ok("成功", retJson);
    }

    public GetConfigSettingProcess(ConfigSettingsService configSettingsService,
                                   SettingProperties settingProperties, ConfigService configService, BaseFacade baseFacade) {
        this.configSettingsService = configSettingsService;
        this.settingProperties = settingProperties;
        this.configService = configService;
        this.baseFacade = baseFacade;
    }

    /**
     * 类型选项
     */
    @Data
    @AllArgsConstructor
    class Option {
        /**
         * The label is the displayed name, the value is the bo code for bills or the invoice type
         * for tickets, and the code is the entity bo code.
         */
        private String label;
        private String value;
        private String code;
    }


}
