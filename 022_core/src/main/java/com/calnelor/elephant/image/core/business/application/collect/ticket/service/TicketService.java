package com.calnelor.elephant.image.core.business.application.collect.ticket.service;

import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketVerifyInfo;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.domain.ConsecutiveQuery;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.entity.Ticket;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 处理单证傻瓜方法
 *
 */
public interface TicketService {

    /**
     *  某一批单证配置标签
     * @param accountIds
     * @param labelIds
     * @return
     */
    Integer saveLabels(List<Long> accountIds, List<Long> labelIds);

    /**
     * 查询业务代码信息
     * @param checkTaskId
     * @return
     */
    Map<String, Object> selectTicketByCheckTaskId(String checkTaskId);

    /**
     * 更新核验结果信息
     * @param param
     * @return
     */
    Integer updateVerifyResult(TicketVerifyInfo param);

    /**
     * 根据传递过来的参数更新单证信息
     * @param id
     * @param entityCode
     * @param param
     * @return
     */
    Integer updateTicketByParam(Long id, String entityCode, Map<String, Object> param);

    /**
     * 根据 billCode 查询发票信息
     * @param tenantId
     * @param billCode
     * @return
     */
    List<Map<String, Object>> getBaseTicketListByBillCode(Long tenantId, String billCode);

    /**
     * 插入一个新发票
     * @param entityCode
     * @param param
     * @return
     */
    Long insertTicket(String entityCode, Map<String, Object> param);

    /**
     * 根据 imageIds 查询 发票
     * @param tenantId
     * @param imageIds
     * @param entityCode
     * @return
     */
    List<Ticket> selectBaseTicketByImageIds(Long tenantId, List<Long> imageIds, String entityCode);

    /**
     * 通过查询未计算完成的发票个数
     * @param tenantId
     * @param billCode
     * @return
     */
    Integer noFinishCalculateTicket(Long tenantId, String billCode, String entityCode);

    /**
     * 稽核金额为负,包含稽核金额为0
     * @param tenantId
     * @param billCode
     * @return
     */
    Integer usedAmountZeroTicketInvoice(Long tenantId, String billCode, String entityCode);

    /**
     * 查询所有发票
     * @param invoiceCode
     * @param invoiceNo
     * @param entityCode
     * @return
     */
    List<Map<String, Object>> selectBaseTicketByInvoiceCodeNo(Long tenantId, String invoiceCode, String invoiceNo, String entityCode);

    /**
     * 查询发票
     * @param tenantId
     * @param invoiceCode
     * @param invoiceNos
     * @param entityCode
     * @return
     */
    List<Ticket> selectBaseTicketByInvoiceNos(Long tenantId, String invoiceCode, Collection<String> invoiceNos, String entityCode);

    /**
     * @param billCode
     * @param entityCode
     * @return
     */
    List<Ticket> selectBaseTicketByBillCode(Long tenantId, String billCode, String entityCode);

    /**
     * 查询连续发票
     * @param consecutiveQuery 查询条件
     * @return
     */
    List<Map<String, Object>> selectConsecutiveTicket(ConsecutiveQuery consecutiveQuery);

    /**
     * 查询需要自动提交的单证
     *
     * @param requestBuilder    查询条件
     * @return
     */
    List<Ticket> selectNeedAutoSubmitTicket(RequestBuilder requestBuilder, String entityCode);

    /**
     * 根据ID查询信息
     * @param ticketIds
     * @return
     */
    List<Ticket> selectTicketListByIds(Long tenantId, List<Long> ticketIds);

    /**
     * 更具entity获取单证信息
     * @param ticketId
     * @return
     */
    Ticket selectTicketById(Long ticketId);

    /**
     * 更具条件查询记录
     * @param tenantId
     * @param parentId
     * @param entityCode
     * @param params
     * @return
     */
    List<Ticket> selectByInvoiceNoCodeParam(Long tenantId, String parentId, String entityCode,Map<String, Object> params);

    /**
     * 根据ticketId 批量更新
     * @param ticketIds     ticketId
     * @param params        参数
     * @param entityCode    根据 schemaCode 获取 业务处理
     * @return
     */
    Integer updateMulti(List<Long> ticketIds, Map<String, Object> params, String entityCode);

    /**
     * 根据ticketId 批量更新
     * @param tickets         需要更新的单证数据
     * @param entityCode      根据 schemaCode 获取 业务处理
     * @return
     */
    Integer updateMulti(List<Map<String, Object>> tickets, String entityCode);

    /**
     * 根据params 获取对应数据
     * @param tenantId         租户id
     * @param requestBuilder   参数构建器
     * @param entityCode       根据 schemaCode 获取 业务处理
     * @return
     */
    List<Ticket> selectTicketByParams(Long tenantId ,RequestBuilder requestBuilder, String entityCode);

    /**
     * 根据条件查询
     * @param tenantId
     * @param requestBuilder
     * @param entityCode
     * @return
     */
    List<Map<String, Object>> selectTicketMapByParams(Long tenantId, RequestBuilder requestBuilder, String entityCode);

    /**
     * 重复单证：同租户同票据类型下，各配置字段的值都与该单证相同的单证（含其本身）
     */
    List<Map<String, Object>> selectRepeatTickets(Long tenantId, String ticketCode, Map<String, Object> ticket, String[] fields);

    /**
     * 根据图片Id查询出所有的单证
     * @param tenantId
     * @param imageIds
     * @return
     */
    List<Map<String, Object>> selectTicketByImageIds(Long tenantId, List<Long> imageIds, String entityCode);

    /**
     * 根据图片Id查询出所有的重分类单证
     * @param tenantId
     * @param imageIds
     * @param entityCode
     * @return
     */
    List<Map<String, Object>> selectReCheckTicketByImageIds(Long tenantId, List<Long> imageIds, String entityCode);

    /**
     * 批量创建单证
     * @param tickets           需要创建单证的数据
     * @param entityCode        根据 schemaCode 获取 业务处理
     * @return
     */
    List<Long> createMulti(List<? extends Ticket> tickets, String entityCode);

    /**
     * 批量创建单证,没有id
     * @param maps
     * @param ticketCode
     * @return
     */
    Integer createMultiWithOutId(List<Map<String, Object>> maps, String ticketCode);

    /**
     * 根据图片Id删除multi
     * @param imageIds
     * @param entityCode
     * @return
     */
    Integer deleteMultiByImageIds(List<Long> imageIds, String entityCode);

    /**
     * 根据ticketId 批量删除单证
     * @param ticketIds     需要删除的单证数据
     * @param entityCode    根据 schemaCode 获取 业务处理
     * @return
     */
    Integer deleteMulti(List<Long> ticketIds, String entityCode);

    /**
     * 根据 billCode 统计
     * @param tenantId
     * @param billCode
     * @param entityCode
     * @return
     */
    Long countByBillCode(Long tenantId, String billCode, String entityCode);

    /**
     * 查询发票列表
     *
     * @param tenantId 租户ID
     * @param billCodes 票据号列表
     * @return
     */
    List<Ticket> selectTicketByBillCodes(Long tenantId, List<String> billCodes, String entityCode);

    /**
     * 根据request builder 查询可售卖结果集
     * @param tenantId
     * @param requestBuilder
     * @param entityCode
     * @return
     */
    List<Map<String, Object>> selectTicketMapByRequestBuilder(Long tenantId, RequestBuilder requestBuilder, String entityCode);

    /**
     * 根据request builder 查询可售卖结果集
     * @param tenantId
     * @param requestBuilder
     * @param entityCode
     * @return
     */
    List<Map<String, Object>> selectAllTicketMapByRequestBuilder(Long tenantId, RequestBuilder requestBuilder, String entityCode);

    /**
     * 删除单条发票
     * @param ticketId
     * @return
     */
    Integer deleteOne(Long ticketId, String entityCode);
}
