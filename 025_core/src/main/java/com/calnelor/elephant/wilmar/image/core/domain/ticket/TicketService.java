package com.calnelor.elephant.wilmar.image.core.domain.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.ticket.TicketReservedEnum;
import com.calnelor.elephant.wilmar.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Contract for the main ticket store and its per-type tables. Many methods take a ticket code that
 * selects which type table is read or written.
 */
public interface TicketService {

    /**
     * 发票增加
     *
     * @param querybean 发票信息
     * @return Long
     */
    Long insertBaseTicket(TicketEntity querybean);


    /**
     * 发票更新
     *
     * @param querybean 发票信息
     * @return 影响的数量
     */
    Integer updateBaseTicket(TicketEntity querybean);


    /**
     * 根据发票主键删除发票
     *
     * @param id 发票id
     * @return 影响的数量
     */
    Integer deleteBaseTicketByID(Long id);

    /**
     * 批量删除发票
     *
     * @param ids 扫描发票id
     * @return 影响的发票数量
     */
    Integer deleteBaseTicketByIds(List<Long> ids);

    /**
     * 根据发票id和父发票类型编码batchDeleteJson
     * 代码发票与明细发票明细需根据父发票类型编码fieldcode批量删除
     *
     * @param ids 扫描发票id
     * @param fieldcode 父发票类型编码
     * @return 父发票数量
     */
    Integer deleteTicketByIds(List<Long> ids, String fieldcode);

    /**
     * 根据imageid更新发票信息
     *
     * @param ticketId 主键
     * @param imageID imageID
     * @return 影响数量
     */
    Integer updateBaseTicketImageID(Long ticketId, Long imageID);

    /**
     * 根据imageid查询扫描关联发票信息
     *
     * @param imageID imageID
     * @return imageid拆分排重后查询sql信息
     */
    List<TicketEntity> selectBaseTicketByImageID(Long imageID);


    /**
     * Lists the base tickets of one bill within a tenant.
     */
    List<TicketEntity> selectBaseTicket(Long tenantId, String billCode);

    /**
     * 根据imageid查询所有发票信息
     *
     * @param imageID imageID
     * @param ticketCode 发票类型
     * @return imageid拆分排重后查询sql信息
     */
    List<Map<String, Object>> selectTicketByImageID(Long imageID, String ticketCode);

    /**
     * 根据imageid批量查询多类型发票信息
     *
     * @param imageIDs imageID
     * @param ticketCode 发票类型
     * @return imageid拆分排重后查询sql信息
     */
    List<Map<String, Object>> selectTicketByImageIdsAndCode(Long tenantId, List<Long> imageIDs, String ticketCode);

    /**
     * 根据扫描imageid查询扫描关联发票信息
     *
     * @param tenantId 租户id
     * @param ids imageID
     * @return imageid拆分排重后查询sql信息
     */
    List<TicketEntity> selectBaseTicketByImageIds(Long tenantId, List<Long> ids);


    /**
     * 根据发票id查询发票详细信息
     *
     * @param ticketId imageID
     * @return imageid拆分排重后查询sql信息
     */
    TicketEntity selectBaseTicketById(Long ticketId);

    /**
     * 根据发票类型查询扫描发票信息
     *
     * @param tenantId 租户id
     * @param ticketCode 发票类型
     * @return imageid拆分排重后查询sql信息
     */
    List<Map<String, Object>> selectByTicketType(Long tenantId, String ticketCode);


    /**
     * 验真业务请求前更新发票信息
     *
     * @param ticketId 发票id
     * @param ticketCode 发票类型
     * @param createUserName 验真用户
     * @param batchNo 批次号
     * @return 影响的数量
     */
    Integer checkRequestUpdate(Long ticketId, String ticketCode, String createUserName, Long tenantId, String billCode, Integer status, String batchNo);

    /**
     * 验真成功后响应更新涉及共同信息
     *
     * @param datas 发票集合
     * @return 重复集合
     */
    Integer chechResponseUpdate(Long tenantId, String ticketCode, int status, String batchNo, Map<String, Object> datas);

    /**
     * 根据imageid删除关联发票信息
     *
     * @param imageID imageID
     * @return 异常信息
     */
    Integer deleteBaseTicketByImageID(Long imageID);

    /**
     * 根据imageID集合删除关联发票信息
     *
     * @param imageIDs imageIDs
     * @return 异常信息
     */
    Integer deleteBaseTicketByImageIds(List<Long> imageIDs);


    /**
     * 更新发票订单号
     *
     * @param imageIDs imageID集合
     * @param tenantId 租户ic
     * @param billEntity 订单信息
     * @return 异常信息
     */
    Integer updateBaseTicketBillCodeByImageIds(List<Long> imageIDs, Long tenantId, BaseBillEntity billEntity);


    /**
     * 验证证书校验
     *
     * @param tenantId 租户id
     * @param ticketIDs 关联扫描imageid
     * @return 实体信息
     */
    List<TicketEntity> selectBaseTicket(Long tenantId, List<Long> ticketIDs);

    /**
     * 根据发票类型、扫描imagids查询发票信息
     *
     * @param imageIDs 发票id集合
     * @param ticketCode 发票类型
     * @return 发票信息集合
     */
    List<TicketEntity> selectTicketList(List<Long> imageIDs, String ticketCode);

    /**
     * 更新发票异常信息
     *
     * @param tenantId     租户id
     * @param ticketID     发票Id
     * @param exceptionNum 异常数量
     * @return 嫁票异常信息
     */
    Integer updateTicketExceInfo(Long tenantId, String ticketID, Integer exceptionNum, String exceptionMsg, Integer checkTicketRecordFlag, String ticketCode);


    /**
     * 发票多表插入
     *
     * @param recogBean ocr发票数据
     */
    void insertTicketManyData(TicketRecogBean recogBean);

    /**
     * 发票多表查询重复
     *
     * @param tenantId        租户id
     * @param posId           扫描id
     * @param ticketEntity    校验发票
     * @return 扫描信息
     */
    List<Map<String, Object>> isCheckRepeatTicketData(String elephantSwitch, Long tenantId, Long posId, JSONObject ticketEntity, String code);

    /**
     * 简单功能同一时间相同租户范围内校验合作企业刷票表重复
     *
     * @param ocrInfo 发票信息
     * @param billCode 订单号
     * @return 扫描信息
     */
    List<Map<String, Object>> selectCooperateRepeatTicket(Long tenantId, JSONObject ocrInfo, String billCode);

    /**
     * 发票多表查询是否全公司校验
     *
     * @param tenantId        租户id
     * @param ticketEntity    发票自定义map
     * @param balanceVouTime
     * @param fullComOrOrg 全公司或组织查询标志 全公司需要排除只有扫描流水，无正式发票信息的记录
     * @return 重复发票
     */
    List<Map<String, Object>> getRepeatHookedTicketData(String elephantSwitch, Long tenantId, Map<String, Object> ticketEntity, String balanceVouTime, boolean fullComOrOrg);


    /**
     * 按照tickecode查询
     *
     * @param ticketCode 票code
     * @param tenantId   租户id
     * @return 返回结果
     */
    Map<String, Object> selectByTicketCode(String ticketCode, Long tenantId);


    /**
     * 根据发票id按照类型查询查询
     *
     * @param ticketCode 票code
     * @param parentId   票Id
     * @param tenantId   租户id
     * @return 返回结果
     */
    Map<String, Object> selectByParentTicketID(String ticketCode, String parentId, Long tenantId);

    /**
     * 增加发票
     *
     * @param data       发票信息
     * @param ticketCode 发票code
     * @param recogBean  ocr内容
     * @return 返回结果
     */
    Long addTicketByCode(Map<String, Object> data, String ticketCode, Long imageId, TicketRecogBean recogBean);

    /**
     * 按照条件更新
     *
     * @param tenantId   租户
     * @param ticketCode 发票code
     * @param paramas    参数
     * @return 返回结果
     */
    Integer updateTicketByParam(Long tenantId, String ticketCode, Map<String, Object> paramas);


    /**
     * 根据发票code删除
     *
     * @param ticketCode 发票code
     * @param tenantId   租户
     * @return 结果
     */
    Integer deleteTicketByCode(String ticketCode, Long tenantId);


    /**
     * 根据三张表发票直接新增
     *
     * @param ticketCode
     * @param data
     * @return
     */
    Long insertInheritTicketByCode(String ticketCode, Map<String, Object> data);

    /**
     * 订单代码查询详细，包括发票、二手车子表等信息
     *
     * @param tenantId 租户id
     * @param billCode 订单号
     * @return 发票map集合
     */
    List<TicketEntity> selectBaseTicketByBillCode(Long tenantId, String billCode);


    /**
     * 订单代码查询详细，包括发票、二手车子表等信息
     *
     * @param tenantId 租户id
     * @param billCode 订单号
     * @return 发票map集合
     */
    Map<String, List<Map<String, Object>>> selectTicketByBillCode(Long tenantId, String billCode);

    /**
     * 订单代码查询详细，包括发票、二手车子表等信息
     *
     * @param tenantId 人物id
     * @param billCode 订单号
     * @return 发票map集合
     */
    List<TicketEntity> selectBaseTicketByBillCodes(Long tenantId, List<String> billCode);

    /**
     * 查询订单下发票数量
     *
     * @param tenantId   租户id
     * @param billCode   订单号
     * @param ticketCode 发票代码
     * @return 结果
     */
    Integer ticketCountByBillCode(Long tenantId, String billCode, String ticketCode);

    /**
     * 查询订单下发排异常次数
     *
     * @param tenantId   租户id
     * @param billCode   订单号
     * @return 结果
     */
    Integer exceptionTicketCountByBillCode(Long tenantId, String billCode);

    /**
     * 查询订单下发排告警次数
     *
     * @param tenantId   租户id
     * @param billCode   订单号
     * @return 结果
     */
    Integer warningTicketCountByBillCode(Long tenantId, String billCode);

    /**
     * 合并ID、codes
     *
     * @param pageSize       页数
     * @param pageNo         页码
     * @param ticketCodes   ticketCode StringBuffer
     * @param posIds         posIds StringBuffer
     * @param totalNumber    总发票数量
     * @return Map 额度
     */
    Map<String, Object> setTicketManyEntity(Integer pageNo, Integer pageSize, StringBuffer ticketCodes, StringBuffer posIds, Integer totalNumber);


    /**
     * 订单和发票类型代码查询发票详细信息
     *
     * @param tenantId 租户id
     * @param billCode 订单号
     * @param ticketCode 发票代码
     * @param pageNo 页数
     * @param pageSize 页码
     * @return 结果map集合
     */
    List<Map<String, Object>> selectTicketByBillCode(Long tenantId, String billCode, String ticketCode, Integer pageNo, Integer pageSize);

    /**
     * 查询订单基础信息
     *
     * @param tenantId   租户id
     * @param billCode   订单号
     * @param ticketCode 发票代码
     * @return 结果
     */
    Integer countTicketByBillCode(Long tenantId, String billCode, String ticketCode);

    /**
     * 拼接ultraMan list
     *
     * @param tenantId   租户id
     * @param billCode   订单号
     * @param ticketCode 发票代码
     * @return List<UltPageBoItem>
     */
    List<UltPageBoItem> getUltPageBoItemList(Long tenantId, String ticketCode, String billCode);

    /**
     * 发票明细筛选数量
     *
     * @param entityTypeCode   票code
     * @param queryRequest  查询条件
     * @return 结果
     */
    Integer countByCondition(String entityTypeCode, ConditionQueryRequest queryRequest);


    /**
     * 发票明细多条件筛选查询返回map集合
     *
     * @param entityTypeCode   票code
     * @param queryRequest  查询条件
     * @return 结果
     */
    List<Map<String, Object>> selectByCondition(String entityTypeCode, ConditionQueryRequest queryRequest);

    /**
     * 查询扫描公账号中核对中扫描文件
     *
     * @return 扫描文件信息
     */
    List<TicketEntity> selectCheckingTicket();

    /**
     * 根据所有存在状态的发票
     *
     * @return
     */
    List<TicketEntity> selectBaseTicketByEnum(Long tenantId, List<Long> ticketIds, boolean notSalsAndattachement, boolean isCommit);

    /**
     * 根据openapi过来的对应各自类型的发票
     *
     * @param tenantId     租户id
     * @param reservedEnum
     * @param imageIds     扫描iamgids集合
     * @return
     */
    List<TicketEntity> selectOpenApiTicket(Long tenantId, TicketReservedEnum reservedEnum, List<String> imageIds);

    /**
     * 重复发票验签 重复添加及重复添加注意事项
     *
     * @param ticketCode 发票code
     * @return 重复集合
     */
    List<String> selectRepeatCreateUser(TicketEntity ticketEntity, String ticketCode);


    /**
     * 根据发票类型 发票代码 发票号码查询
     *
     * @param tenantId   租户id
     * @param ticketCode 发票信息
     * @param imageId    扫描id
     * @param invoiceNo  发票号码
     * @return 重复集合
     */
    List<Map<String, Object>> selectTicketByInvoiceNoCode(Long tenantId, String invoiceNo, String ticketCode, String imageId);

    /**
     * 获取二手车发票信息
     *
     * @param tenantId 租户id
     * @param imageId  二手车发票imageID
     * @return 发票ID信息
     */
    List<Map<String, Object>> selectTicketSaleListByTicketImageID(Long tenantId, Long imageId);

    /**
     * 更新二手车发票imageID信息
     *
     * @param tenantId 租户id
     * @param imageId  二手车发票imageID
     * @return 影响条数
     */
    Integer updateSalesListTicketImageId(Long tenantId, Map<Long, Long> imageId);

    /**
     * 根据订单号获取未完成核算发票的数量
     *
     * @param tenantId  租户id
     * @param batchCode 订单号
     * @return 数量
     */
    Integer noFinishCalculateTicket(Long tenantId, String batchCode);

    /**
     * 根据订单号获取核对中和进行中发票的数量
     *
     * @param tenantId  租户id
     * @param batchCode 订单号
     * @return 数量
     */
    Integer defaultAndCheckingTicketCount(Long tenantId, String batchCode);

    /**
     * 插入状态更新发票
     *
     * @param ticketData   提交后更新tejson数据
     * @param tenantId     租户id
     * @param balanceVouNo
     * @param createUser   提交用户
     */
    void setTicketCommit(Map<String, Object> ticketData, Integer status, Long tenantId, String createUser, Date calculateCommitTime, String batchCode, String balanceVouNo);


    /**
     * Looks up one ticket of the given code for the tenant.
     */
    TicketEntity selectNotSalesAndAttachment(Long tenantId, String ticketCode);

    List<TicketEntity> selectBaseTicketByUploadFail(Long tenantId, String serialNo);

    /**
     * The varargs ticket codes are the types left out of the count.
     */
    int countNotEqTicket(Long tenantId, String billCode, String... ticketCode);

    /**
     * 新的查询发票信息关联太多
     *
     * @param tenantId 租户id
     * @param pageNo   页数
     * @param pageSize 页码
     * @return 结果map集合
     */
    Either<String, Tuple2<Integer, List<Map<String, Object>>>> getTicketList(Long tenantId, Integer pageNo, Integer pageSize);

    /**
     * 订单和发票类型代码查询扫描imageID集合信息
     *
     * @param tenantId 租户id
     * @param billCode 订单号
     * @param ticketCode 发票代码
     * @return 结果map集合
     */
    List<Long> getTicketImageIdList(Long tenantId, String billCode, String ticketCode);

    /**
     * 添加修改及校验发票
     *
     * @param ticketEntities 发票数据
     * @param ticketCode 发票code
     * @return 发票id
     */
    Long addTicketByCode(Map<String, Object> ticketEntities, String ticketCode);


    /**
     * 发票多表查询重复(同时处理重复释放复用)
     * @param tenantId 租户
     * @param ticketEntity 发票json
     * @return 重复发票集合
     */
    boolean checkRepeatHookedTicketData(String elephantSwitch, Long tenantId, Map<String, Object> ticketEntity, String balanceVouTime, boolean flag);


    /**
     * 获取发票json
     * @return 发票json
     */
    JSONObject setupTicketWithoutCalcuateField();


    /**
     * 保存发票信息
     * @param jsonObject
     * @param code
     * @return
     */
    Long saveOrUpdateTicket(JSONObject jsonObject, String code);

    /**
     * 排异根据serialNumber查询发票
     * @param tenantId 租户
     * @param serialNumber 手工录入
     * @return last数据
     */
    List<TicketEntity> selectMyTicketBySerialNumber(Long tenantId, String serialNumber);


    /**
     * 根据serialnumber查询发票个数
     * @param tenantId 租户
     * @param serialNumber 流水号
     * @param ticketCode 发票code
     * @return 数量
     */
    Integer countMyTicketBySerialNumber(Long tenantId, String serialNumber, String ticketCode);

    /**
     * 根据租户id org 发票code更新机构
     * @param tenantId 人物id
     * @param ticketCode 发票code
     * @param orgId 机构
     *
     */
    void updateTicketOrgId(Long tenantId, String ticketCode, Long orgId);


    /**
     * Lists tickets whose cover creation failed, across all tenants.
     */
    List<TicketEntity> selectCreateCoverFailedTicket();

    List<TicketEntity> selectBaseTicket(String serialNumber, String ticketTypeCode);

    /**
     * Filters by image status and org within a tenant.
     */
    List<TicketEntity> selectCheckFailedTicket(Long tenantId, Integer imageStatus, Long orgId);

    List<TicketEntity> selectNeedArchiveElectricTicket(Long tenantId, Integer imageStatus, Long orgId, Long fileSourceId);

    /**
     * The varargs status values are matched as alternatives.
     */
    Integer countScanCheckTicket(Long tenantId, Integer... status);
}
