package com.calnelor.elephant.image.core.business.application.config.common.service;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.config.common.domain.BillCommitConfig;
import com.calnelor.elephant.image.core.business.application.config.common.domain.GroupCondition;
import com.calnelor.elephant.image.core.business.application.config.common.domain.TicketCommitConfig;
import com.calnelor.elephant.image.core.business.application.config.common.enums.ReceiveFilterEnums;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BaseBill;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;

import java.util.List;
import java.util.Map;

/**
 * Tenant-level dictionary lookups built on top of configuration metadata.
 */
public interface DictionaryService {


    /**
     * 获取单据的自定义字段根据租户.
     *
     * @param tenantId
     * @param filterEnum
     * @param extFields
     * @return
     */
    JSONObject getExtFields(Long tenantId, ReceiveFilterEnums filterEnum, JSONObject extFields);


    /**
     * 获取被装换的Json 参数
     *
     * @param tenantCode    租户code
     * @param dictCode      字典isCode
     * @param jsonParamters json参数
     * @return
     */
    JSONObject getDictionaryJson(String tenantCode, String dictCode, Map<String, Object> jsonParamters);

    /**
     * 获取租户的预检开关
     *
     * @param tenantId 租户Id
     * @return
     */
    TicketCommitConfig getTicketCommitConfig(Long tenantId);

    /**
     * 获取租户的提交单据参数
     *
     * @param tenantId 租户Id
     * @return
     */
    BillCommitConfig getBillCommitConfig(Long tenantId);

    /**
     * 获取所有租户提交单证的配置
     *
     * @return
     */
    Map<Long, TicketCommitConfig> getTicketCommitConfigMap();

    /**
     * 是否需要机构映射
     *
     * @param tenantCode
     * @param tenantId
     * @param orgCode
     * @return
     */
    boolean isOpenOrgQuery(String tenantCode, Long tenantId, String orgCode);

    /**
     * 是否需要行政区划映射
     *
     * @param tenantCode
     * @param tenantId
     * @param areaCode
     * @return
     */
    boolean isOpenAreaQuery(String tenantCode, Long tenantId, String areaCode);

    /**
     * 获取TicketMap
     *
     * @param tenantId
     * @param sourceList
     * @return
     */
    Map<String, List<Long>> getDeleteTicketMap(Long tenantId, List<TicketEntity> sourceList);

    /**
     * 获取条件配置
     *
     * @param tenantId
     * @param billCode
     * @param tenantCode
     * @param configCode
     * @return
     */
    List<GroupCondition> getBillConditionConfig(Long tenantId, String billCode, String tenantCode, String configCode);

    /**
     * 校验单据是否在可配置条件范围内
     *
     * @param tenantId
     * @param billStatus
     * @param auditStatus
     * @param billCode
     * @return
     */
    boolean checkBillStatus(Long tenantId, Integer billStatus, Integer auditStatus, String billCode);

    /**
     * 校验单据是否在可配置条件范围内
     *
     * @param tenantId
     * @param billStatus
     * @param auditStatus
     * @param billCode
     * @return
     */
    boolean checkCompareBillAuditStatus(Long tenantId, Integer billStatus, Integer auditStatus, String billCode);

    /**
     * 根据资源获取批量资源的bucket+key
     *
     * @param tenantId
     * @param billCode       billCode
     * @param tenantCode     tenantCode
     * @param bill           单据
     * @param resourcesCodes 资源code
     * @return
     */
    List<String> getBillResourceList(Long tenantId, String billCode, String tenantCode, BaseBill bill, String resourcesCodes);

    /**
     * 获取配置项所有租户的配置数据
     *
     * @param configCode
     * @param tClass
     * @return
     */
    <T> Map<Long, T> getAllTenantConfigMap(String configCode, Class<T> tClass);
}
