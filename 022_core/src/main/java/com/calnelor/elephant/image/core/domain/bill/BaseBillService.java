package com.calnelor.elephant.image.core.domain.bill;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import java.util.List;
import java.util.Map;

/**
 * Data access for bills. Most operations are scoped by tenantId and identify bills by bill code or
 * bill id.
 */
public interface BaseBillService {


    /**
     * Rows come back as column-to-value maps for the given table name, so callers must know that
     * table's column names.
     */
    List<Map<String, Object>> selectBillByBillCode(Long tenantId, String billCode, String tableName);


    /**
     * 单据总数
     *
     * @param tenantId    租户id
     * @param scanUserIds 采集人ID
     * @param beginDate   开始日期
     * @param endDate     结束日期
     * @return 单据总数
     */
    Integer countBillByTenantIdAndScanUserId(long tenantId, List<Long> scanUserIds, String beginDate, Integer endDate);


    /**
     * 获取错误单据总数
     *
     * @param tenantId    租户ID
     * @param scanUserIds 采集人ID
     * @param beginDate   开始日期
     * @param endDate     结束日期
     * @return 错误单据总数
     */
    Integer countExceptionBillByTenantIdAndScanUserId(long tenantId, List<Long> scanUserIds, String beginDate, Integer endDate);


    /**
     * 获取预警单据总数
     *
     * @param tenantId    租户ID
     * @param scanUserIds 采集人ID
     * @param beginDate   开始日期
     * @param endDate     结束日期
     * @return 预警单据总数
     */
    Integer countWarningBillByTenantIdAndScanUserId(long tenantId, List<Long> scanUserIds, String beginDate, Integer endDate);

    /**
     * 插入单据数据
     */
    Long insertBillData(String tableName, JSONObject parmaJSONObj);

    /**
     * 更新单据旧状态和新状态
     */
    Integer updateBillData(String tableName, Long billId, JSONObject parmaJSONObj);

    /**
     * 更新单据认证状态
     */
    boolean updateVerifyStatus(Long tenantId, List<String> billCodeList, Integer dataSource, Integer actualDealStatus, String certNo);

    /**
     * 单据提交
     */
    int billDataCommit(List<Long> commitIds);


    /**
     * 批量挂起单据
     */
    int hangBill(Long tenantId, List<String> billCodeList, Integer actualDealStatus, String certNo);


    /**
     * 退单操作
     */
    int backBillInfo(Long tenantId, List<String> billCodeList, Integer ticketStatus, Integer itemStatus, String backReason, String certNo);

    /**
     * 删除退单信息
     */
    int deleteListBillData(Long tenantId, List<String> billCodeList);

    /**
     * 通过票据id查询单据数据
     */
    BaseBillEntity selectBillDataByImageId(Long imageId);


    /**
     * 通过BillCodeList查询单据信息
     * @param tenantId 租户ID
     * @param billCodeList 单据编号
     * @return BaseBill
     */
    List<BaseBillEntity> selectBillDataByBillCodes(Long tenantId, List<String> billCodeList);

    /**
     * 单据信息编辑
     */
    int updateByBillIdSelective(Long billId, JSONObject parmaJSONObj);


    /**
     * 通过订单id查询信息
     * @param billId 单据id
     * @return 结果对象Map
     */
    Map<String,Object> selectByParentId(String billId, Long tenantId);

    /**
     * 通过单据编号查询单据
     */
    BaseBillEntity selectBaseBillByCode(Long tenentId, String billCode);


    /**
     * 根据采集员和时间和状态获取图片总数，除废弃图片
     */
    Integer selectTicketImageCount(Long tenantId, List<Long> scanUserIds, String useTime, Integer status);

    /**
     * 根据提单日期,单据类型,提单状态　获取单据数据，非废弃单据
     */
    List<Map<String, Object>> selectByStatus(Long tenantId, String billCode, String tableName, Integer status);


    /**
     * 根据单据编号查询ID
     */
    List<Long> selectBillIdByBillCode(Long tenantId, List<String> billCodeList);


    /**
     * 单据查询
     */
    BaseBillEntity selectBillDataByBillId(Long billId);

    /**
     * 统计单据状态和单据编号
     */
    Integer countBillCodeByExtStatus(Long tenantId, List<String> billCodes, List<Integer> extStatus);

    /**
     * 废弃预付单据
     */
    Integer deletePrePaymentBill(Long tenantId, List<String> billCodes);


    /**
     * 通过相关单据号查询
     */
    List<BaseBillEntity> selectBaseBillBySerialNumber(Long tenantId, List<String> relateBillCode);


    /**
     * 根据单据id删除单据信息
     */
    Integer deleteBaseBillById(Long id);


    /**
     * 导出自定义单据字段列表
     */
    List<UltPageBoItem> getUltPageBoItemList(Long tenantId, String appCode, String boCode);


    /**
     * 通过where条件拼接更新
     */
    Integer updateByCondition(RequestBuilder builder, Map<String, Object> params);

    /**
     * 通过RequestBuilder条件查询
     */
    List<BaseBillEntity> selectBillDataByRequestBuilder(RequestBuilder builder);

    /**
     * 单据查询
     */
    BaseBillEntity selectBaseBillByRequestBuilder(RequestBuilder builder);
}
