package com.calnelor.elephant.wilmar.image.core.domain.bill;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

/**
 * Queries and state changes on base bills, keyed by tenant plus bill code or id.
 */
public interface BaseBillService {
    /**
     * 根据单号查询自定义字段
     **/
    List<Map<String, Object>> selectBillByBillCode(Long tenantId, String billCode, String billEntityCode);

    /**
     * 根据经办人id, 单据状态查询对应的单据数量
     */
    Integer countBillByTenantIdAndScanUserId(long tenantId, List<Long> scanUserId, String billCode, Integer scanStatus);

    /**
     * countExceptionBillByTenantIdAndScanUserId
     */
    Integer countExceptionBillByTenantIdAndScanUserId(long tenantId, List<Long> scanUserId, String billCode, Integer scanStatus);

    /**
     * countWarningBillByTenantIdAndScanUserId
     */
    Integer countWarningBillByTenantIdAndScanUserId(long tenantId, List<Long> scanUserId, String billCode, Integer scanStatus);

    /**
     * 保存基础单据信息
     */
    Long insertBillData(String entityCode, JSONObject billData);

    /**
     * 更新基础单据信息
     */
    Integer updateBillData(String entityCode, Long billId, JSONObject billData);

    /**
     * 单据复核状态修改
     */
    boolean updateVerifyStatus(Long tenantId, List<String> billCodeList, Integer scanStatus,Integer operationType,String remark);

    /**
     * 扫描单据数据提交
     */
    int billDataCommit(List<Long> billCodeList);

    /**
     * 挂起影像
     */
    int hangBill(Long tenantId, List<String> billCodeList,Integer hangStatus, String remark);
    /**
     * 退回影像
     */
    int backBillInfo(Long tenantId, List<String> billCodeList, Integer backStatus,Integer extBackStatus, String backReason,String remark);

    /**
     * 批量删除影像
     */
    int deleteListBillData(Long tenantId, List<String> billCodeList);

    /**
     * 通过影像ID查找对应单据
     */
    BaseBillEntity selectBillDataByImageId(Long imageId);

    /**
     * 根据单号列表查询基础单据
     */
    List<BaseBillEntity> selectBillDataByBillCodes(Long tenantId, List<String> billCodes);

    /**
     * 更新单据信息
     */
    int updateByBillIdSelective(Long billId, JSONObject jsonObject);

    /**
     * 根据parentId查询单据
     */
    Map<String, Object> selectByParentId(String parentId, Long tenantId);

    /**
     * 根据单号查询基础单据
     * @param tenantId
     * @param billCode
     * @return
     */
    BaseBillEntity selectBaseBillByCode(Long tenantId, String billCode);

    /**
     * 通过单据状态统计影像数
     * @param tenantId
     * @param scanUserIds
     * @param entityCode
     * @param extStatus
     */
    Integer selectTicketImageCount(Long tenantId, List<Long> scanUserIds, String entityCode, Integer extStatus);

    /**
     * selectByExtStatus
     * @param tenantId
     * @param entityCode
     * @param orderBys
     * @param extStatus
     * @return
     */
    List<Map<String, Object>> selectByStatus(Long tenantId, String entityCode, String orderBys, Integer extStatus);

    /**
     * selectBillIdByBillCode
     * @param tenantId
     * @param billCodes
     * @return
     */
    List<Long> selectBillIdByBillCode(Long tenantId, List<String> billCodes);

    /**
     * 根据billId查询基础单据
     * @param id
     * @return
     */
    BaseBillEntity selectBillDataByBillId(Long id);

    /**
     * 根据状态统计数量
     * @param tenantId
     * @param billCodes
     * @param status
     * @return
     */
    Integer countBillCodeByExtStatus(Long tenantId, List<String> billCodes, List<Integer> status);

    /**
     * 前置单CC提交
     * @param tenantId
     * @param prePaymentCIds
     * @return
     */
    Integer prePaymentCommit(Long tenantId, List<String> prePaymentCIds);

    /**
     * 前置单CC删除
     * @param tenantId
     * @param prePaymentCIds
     * @return
     */
    Integer deletePrePaymentBill(Long tenantId, List<String> prePaymentCIds);

    /**
     * 根据抓拍单据流水号查找是否有抓拍单记录
     * @param tenantId
     * @param serialNumbers
     * @return
     */
    List<BaseBillEntity> selectBaseBillBySerialNumber(Long tenantId, List<String> serialNumbers);

    /**
     * 删除影像
     * @param billId
     * @return
     */
    Integer deleteBaseBillById(Long billId);

    /**
     * 获取UltPageBoItem
     * @param tenantId
     * @param entityCode
     * @param scanUserId
     * @return
     */
    List<UltPageBoItem> getUltPageBoItemList(Long tenantId, String entityCode, String scanUserId);

    /**
     * 查询某一天处理过的扫描单据
     * @param date
     * @return
     */
    List<BaseBillEntity> selectScanDataByDate(String date);

    /**
     * 获取列表
     */
    Either<String, Tuple2<Integer, List<Map<String,Object>>>> getBaseBillList(Long tenantId, Integer pageNumber, Integer pageSize);

    /**
     * selectByRequestBuilder
     */
    Tuple2<Integer, List<Map<String,Object>>> selectByRequestBuilder(RequestBuilder requestBuilder);

    /**
     * selectNeedAutoCommitBill
     */
    List<BaseBillEntity> selectNeedAutoCommitBill(Long tenantId, Long scanUserId);
}
