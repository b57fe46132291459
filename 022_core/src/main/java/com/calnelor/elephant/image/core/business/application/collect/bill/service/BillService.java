package com.calnelor.elephant.image.core.business.application.collect.bill.service;

import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import java.util.List;
import java.util.Map;

/**
 * 发票数据服务
 */
public interface BillService {

    /**
     * 根据参数情况发票数量
     *
     * @param tenantId       租户编码
     * @param userId         用户编码
     * @param entityCode     实体编号
     * @param billDataStatus 发票数据状态
     * @return 返回发票数量
     */
    Integer countBillByParams(Long tenantId, Long userId, String entityCode, String billDataStatus);

    /**
     * 根据条件查询发票数量
     *
     * @param tenantId       租户编码
     * @param requestBuilder 查询条件
     * @param entityCode     实体编码
     * @return 发票数量
     */
    Integer countBillByParams(Long tenantId, RequestBuilder requestBuilder, String entityCode);

    /**
     * 查询业务对象列表
     *
     * @param tenantId   租户ID
     * @param tenantCode 租户code
     * @param pageCode   页面code
     * @return 业务对象列表
     */
    List<UltPageBoItem> getUltPageBoItemList(Long tenantId, String tenantCode, String pageCode);

    /**
     * 根据系统发票编码获取发票信息
     *
     * @param TenantId   租户ID
     * @param billCode   系统发票代码
     * @param entityCode 实体编码
     * @return BaseBill
     */
    BaseBill selectBaseBillByCode(Long TenantId, String billCode, String entityCode);

    /**
     * 根据发票编码list 查询发票列表
     *
     * @param tenantId   租户编码
     * @param billCodes  系统发票编码
     * @param entityCode 实体编码
     * @return 发票列表
     */
    List<BaseBill> selectBillDataByBillCodes(Long tenantId, List<String> billCodes, String entityCode);

    /**
     * 更新发票条数
     *
     * @param id    发票主键ID
     * @param param 更新内容
     * @return 更新条目
     */
    Integer updateBillByParam(Long id, Map<String, Object> param, String entityCode);

    /**
     * 删除发票条目
     *
     * @param id         主键ID
     * @param entityCode 实体code
     * @return Integer
     */
    Integer deleteBaseBillById(Long id, String entityCode);

    /**
     * 根据匹配字段查询发票信息
     *
     * @param tenantId 租户id
     * @param value    匹配字段值
     * @return BaseBill
     */
    BaseBill selectMatchBillByCode(Long tenantId, String value);

    /**
     * 根据发票编码集合获取发票信息
     *
     * @param tenantId   租户代码
     * @param billCodes  发票编码集合
     * @param entityCode 实体编码
     * @return list
     */
    List<Map<String, Object>> selectBillByBillCodes(Long tenantId, List<String> billCodes, String entityCode);

    /**
     * 保存发票条目
     *
     * @param entityCode 实体code
     * @param billMap    发票信息
     * @return Long
     */
    Long insert(String entityCode, Map<String, Object> billMap);

    /**
     * 根据发票代码获取发票信息
     *
     * @param tenantId   租户ID
     * @param billCode   发票代码
     * @param entityCode 实体编码
     * @return Map
     */
    Map<String, Object> selectBillMapByCode(Long tenantId, String billCode, String entityCode);

    /**
     * 构造条件查询
     *
     * @param tenantId       租户id
     * @param requestBuilder 请求构建方法
     * @param entityCode     实体代码
     * @return List<BaseBill>
     */
    List<BaseBill> selectBillByParams(Long tenantId, RequestBuilder requestBuilder, String entityCode);

    /**
     * 构造条件查询
     *
     * @param tenantId       租户id
     * @param requestBuilder 请求构建方法
     * @param entityCode     实体代码
     * @return List<Map>
     */
    List<Map<String, Object>> selectBillMapByParams(Long tenantId, RequestBuilder requestBuilder, String entityCode);

    /**
     * 批量创建
     *
     * @param entities   实体数据列表
     * @param entityCode 实体代码
     * @return 创建条目
     */
    Integer createMulti(List<Map<String, Object>> entities, String entityCode);

    /**
     * 批量修改
     *
     * @param entities   实体数据列表
     * @param entityCode 实体代码
     * @return 修改条目
     */
    Integer updateMulti(List<Map<String, Object>> entities, String entityCode);
}
