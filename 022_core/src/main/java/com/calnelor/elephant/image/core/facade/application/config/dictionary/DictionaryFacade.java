package com.calnelor.elephant.image.core.facade.application.config.dictionary;

import com.calnelor.elephant.image.core.business.application.config.common.domain.BillCommitConfig;
import com.calnelor.elephant.image.core.business.application.config.common.domain.TicketCommitConfig;
import com.calnelor.elephant.image.core.util.RequestParser;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;

import java.util.List;
import java.util.Map;

/**
 * Tenant dictionary configuration for bills and tickets: auto-commit settings, query filters,
 * status-update checks and resource lists.
 */
public interface DictionaryFacade {

    /**
     * 获取票据自动提交配置
     * @param tenantId 租户ID
     * @return BillCommitConfig
     */
    BillCommitConfig getBillCommitConfig(Long tenantId);

    /**
     * Ticket auto-commit configuration for all tenants, keyed by tenant id.
     */
    Map<Long, TicketCommitConfig> getTicketCommitConfigMap();

    /**
     * 判断是否需要机构过滤
     * @param tenantCode
     * @param pageCode
     * @param tenantId
     * @return
     */
    boolean isOpenOrgQuery(String pageCode, Long tenantId, String tenantCode);

    /**
     * Same parameters as isOpenOrgQuery, for area-based filtering.
     */
    boolean isOpenAreaQuery(String pageCode, Long tenantId, String tenantCode);

    /**
     * 设置票据列表查询条件
     * @param filedMap
     * @param requestParser
     * @param tenantId
     * @param pageCode
     */
    void setBillQueryCond(Map<String, List<String>> filedMap, RequestParser requestParser, Long tenantId, String pageCode);

    /**
     * 根据配置校验票据的状态
     * @param tenantId
     * @param extStatus
     * @param billDataStatus
     */
    boolean checkUpdateBill(Long tenantId, Integer extStatus, Integer billDataStatus);

    /**
     * 根据配置校验票据的状态
     * @param tenantId
     * @param extStatus
     * @param auditStatus
     */
    boolean checkUpdateCompareBill(Long tenantId, Integer extStatus, Integer auditStatus);

    /**
     * 根据配置校验票据的状态
     * @param tenantId
     * @param extStatus
     * @param billDataStatus
     */
    boolean checkUpdateTicket(Long tenantId, Integer extStatus, Integer billDataStatus);

    /**
     * 获取单据详情资源列表
     * @param tenantId 租户ID
     * @param pageCode 页面编码
     * @param billEntity 账单
     * @return
     */
    List<String> getBillDetailResourceList(Long tenantId, String pageCode, String scene, BaseBillEntity billEntity);

    /**
     * Same as getBillDetailResourceList, but uses the list-page resource configuration.
     */
    List<String> getBillListResourceList(Long tenantId, String pageCode, String scene, BaseBillEntity billEntity);


    /**
     * 查询所有租户的字典信息
     * @param dictCode
     * @param tClass
     * @return
     */
    <T> Map<Long, T> getAllTenantConfigMap(String dictCode, Class<T> tClass);
}
