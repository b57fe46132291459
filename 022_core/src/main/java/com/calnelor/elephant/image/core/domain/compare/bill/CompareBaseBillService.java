package com.calnelor.elephant.image.core.domain.compare.bill;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import java.util.List;
import java.util.Map;

public interface CompareBaseBillService {
    /**
     * 根据【发票代码+发票号码】查询发票数据
     *
     * @param tenantId 租户ID
     * @param billCode 发票代码+发票号码
     * @param boType   BO模板
     * @return 发票数据
     */
    List<Map<String, Object>> selectBillByBillCode(Long tenantId, String billCode, String boType);

    /**
     * 根据租户、扫描人、批次号、状态统计单据总数
     *
     * @param tenantId   租户ID
     * @param scanUserId 扫描人
     * @param batchNo    批次号
     * @param status     状态
     * @return 单据总数
     */
    Integer countBillByTenantIdAndScanUserId(long tenantId,
                                             List<Long> scanUserId,
                                             String batchNo,
                                             Integer status);

    /**
     * 根据租户、扫描人、批次号、状态统计异常单据总数
     *
     * @param tenantId   租户ID
     * @param scanUserId 扫描人
     * @param batchNo    批次号
     * @param status     状态
     * @return 单据总数
     */
    Integer countExceptionBillByTenantIdAndScanUserId(long tenantId,
                                                      List<Long> scanUserId,
                                                      String batchNo,
                                                      Integer status);

    /**
     * 根据租户、扫描人、批次号、状态统计预警单据总数
     *
     * @param tenantId   租户ID
     * @param scanUserId 扫描人
     * @param batchNo    批次号
     * @param status     状态
     * @return 单据总数
     */
    Integer countWarningBillByTenantIdAndScanUserId(long tenantId,
                                                    List<Long> scanUserId,
                                                    String batchNo,
                                                    Integer status);

    /**
     * 插入单据
     *
     * @param billType 单据BO
     * @param jo       入库数据
     * @return 单据ID
     */
    Long insertBillData(String billType, JSONObject jo);

    /**
     * 编辑发票信息
     *
     * @param billType 发票模板
     * @param boCode   发票ID
     * @param jo       编辑参数
     * @return 影响行数
     */
    Integer updateBillData(String billType, Long boCode, JSONObject jo);


    /**
     * 更新单据验证状态
     *
     * @param tenantId        租户ID
     * @param boCodes         发票CODE列表
     * @param verifyStatusOld 原验证状态
     * @param verifyStatusNew 新验证状态
     * @param operator        操作人
     * @return 更新结果
     */
    boolean updateVerifyStatus(Long tenantId, List<String> boCodes, Integer verifyStatusOld, Integer verifyStatusNew, String operator);

    /**
     * 提交发票
     *
     * @param boIds 发票IDS
     */
    int billDataCommit(List<Long> boIds);

    /**
     * 按发票代码+号码挂起
     */
    int hangBill(Long tenantId, List<String> boCodes, Integer operate, String operator);


    /**
     * Moves the bills with the given codes from oldStatus to newStatus for the tenant, recording
     * reSetContent and the operator; returns the number of bills changed.
     */
    int backBillInfo(Long tenantId, List<String> boCodes, Integer oldStatus, Integer newStatus, String reSetContent, String operator);

    /**
     * 根据发票代码+号码删除单据
     *
     * @param tenantId 租户ID
     * @param boCodes  发票CODE列表
     */
    int deleteListBillData(Long tenantId, List<String> boCodes);

    /**
     * Looks up the bill linked to one image ID; the return type allows a single bill, not a list.
     */
    BaseBillEntity selectBillDataByImageId(Long imageId);

    /**
     * 根据条件查询
     */
    List<BaseBillEntity> selectBillDataByBillCodes(Long tenantId, List<String> boCode);

    /**
     * 根据发票代码+号码查询发票列表
     */
    List<BaseBillEntity> selectBillDataByBillCodes(List<String> boCodes);


    /**
     * 根据发票ID更新发票信息
     */
    int updateByBillIdSelective(Long boId, JSONObject result);

    /**
     * Reads the record of the given BO type by its parent bill ID and returns its fields as a
     * name-to-value map.
     */
    Map<String, Object> selectByParentId(String boType, Long boId);

    /**
     * 根据发票代码+号码查询发票信息
     */
    BaseBillEntity selectBaseBillByCode(Long tenantId, String boCode);

    /**
     * 根據批號統計單據影像數量
     */
    Integer selectTicketImageCount(Long tenantId, List<Long> userId, String batchNo, Integer status);

    /**
     * Lists the bills of one type in a batch that have the given status, as field maps, for the
     * tenant.
     */
    List<Map<String, Object>> selectByStatus(Long tenantId, String batchNo, String billType, Integer status);

    /**
     * Returns only the IDs of the tenant's bills whose codes are in the list.
     */
    List<Long> selectBillIdByBillCode(Long tenantId, List<String> boCode);

    /**
     * Looks up one bill by its bill ID.
     */
    BaseBillEntity selectBillDataByBillId(Long billId);

    /**
     * Counts the tenant's bills among the given codes whose extended status is one of the machine
     * types listed.
     */
    Integer countBillCodeByExtStatus(Long tenantId, List<String> boCodes, List<Integer> canSupportMachineType);

    /**
     * Deletes prepayment bills by code for the tenant and returns the number deleted.
     */
    Integer deletePrePaymentBill(Long tenantId, List<String> boCodes);

    /**
     * Looks up the tenant's bills by serial number; several serial numbers can be passed in one
     * call.
     */
    List<BaseBillEntity> selectBaseBillBySerialNumber(Long tenantId, List<String> serialNumbers);

    /**
     * 根据id删除
     */
    Integer deleteBaseBillById(Long boId);

    /**
     * Returns page items for the tenant matched by bill code and serial number.
     */
    List<UltPageBoItem> getUltPageBoItemList(Long tenantId, String boCode, String serialNumber);

    /**
     * Writes the data map to every bill that matches the request conditions and returns the count
     * updated.
     */
    Integer updateByCondition(RequestBuilder requestBuilder, Map<String, Object> data);

    /**
     * Lists all bills that match the request conditions.
     */
    List<BaseBillEntity> selectBillDataByRequestBuilder(RequestBuilder requestBuilder);

    /**
     * 按筛选条件查询单据
     *
     * @param requestBuilder 筛选条件
     */
    BaseBillEntity selectBaseBillByRequestBuilder(RequestBuilder requestBuilder);

    //预付款提交
    Integer prePaymentCommit(Long tenantId, List<String> billCodes);
}
