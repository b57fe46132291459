/*
 * Declares the bill, image and ticket comparison operations that implementations provide, all
 * keyed by a Long tenant id or a String tenant code. The operations cover deleting data, hooking
 * and unhooking images to bills, and saving recognition results for bills and tickets. They also
 * cover verification, repeat and reuse checks, exception and warning recounts, commit checks,
 * syncing and notifications. The BGYFW implementation extends a default implementation, is
 * annotated with its tenant code, and overrides only recognition saving and the repeat-bill
 * message. Some methods come in overloads or pairs whose parameter types differ, so callers must
 * choose the overload that matches the id types they hold.
 */
package com.calnelor.elephant.image.core.expand.compare;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.expand.bean.BillRecogBean;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;

import io.vavr.Tuple2;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Compare 比对 相关逻辑
 */
public interface CompareBillImageTicketService {

    //删除Bill相关数据 传true整单删除
    boolean deleteBillData(Long billId,List<String> billCodes,boolean isAllDelete);

    //删除Image,ImageDetail,Ticket,TicketDetail,Annex,AnnexDetail,已配置的图片、单据关联删除
    boolean deleteImageAndTicketByImageIds(Long tenantId,List<Long> imageIdList);

    /**
     * Unlike the boolean delete methods, this returns a map from a string key to lists of Long
     * ids, so the caller receives grouped identifiers instead of a success flag; reCog is passed
     * as a String.
     */
    Map<String, List<Long>> deleteTicketData(Long tenantId, List<Long> ticketIdList, String reCog);

    //更新 billInfo的粘贴单单号 identificationResultBillCode 识别单号
    boolean updateRecogBillInfo(Long billId, String billCode);

    //保存识别结果
    void insertOrUpdateRecogInfo(TicketRecogBean recogBean);

    //验真
    Map<String, Object> checkedVerify(Long tenantId, String imageCode,Map<String, Object> imageMap, Long id, String name);;

    //保存单据的识别结果
    Long insertOrUpdateBillRecogInfo(BillRecogBean recogBean);

    //匹配单据
    boolean autoHookImages(Long tenantId, String billCode, List<Long> imageIdList,Integer isPublic);

    //手动挂接
    boolean manualHookImages(Long tenantId, String billCode,Long tempId, List<Long> imageIdList);

    //获取单据图片数量
    Map<String,Long> getBillImageType(String entityCode, Long tenantId, Long id, String billCode, String type);
    /**
     * 发票信息校验
     * @param tenantId 租户ID
     * @param json 参数Json对象
     * @return
     */
    JSONObject checkTicketExceAndWarn(Long tenantId, JSONObject json);

    /**
     * 重置单据档次
     * @param tenantId 租户id
     * @param billCode 单据号
     */
    void resetLevel(String billCode,Long tenantId);

    /**
     * 重置单据档次 增加校验
     * @param billCode 单据号
     * @param tenantId 租户id
     */
    void resetLevel(Long billCode,String tenantId);

    /**
     * 重置单据档次 且不增加校验
     * @param imageMapList
     * @param tenantCode
     */
    void resetLevel(List<ImageEntity> imageMapList , String tenantCode);

    /**
     * 只重置档次
     * @param tenantId
     * @param tenantCode
     *
     */
    void onlyResetLevel(Long tenantId,String tenantCode);

    /**
     * 退回t_bill_info单据信息及按钮操作日志t_bill_info_log
     * @param billCodecs
     * @param operateType
     * @param status
     * @param fallbackReason
     * @param userId  id
     * @param userName  用户
     * @param dataFrom  数据源
     * @return
     */
    boolean backBillInfoAndLog( List<String> billCodecs,Integer operateType, Integer status, String fallbackReason, Long userId, String userName,Long dataFrom);

    /**
     * //更新发票的异常预警字段 多个的时候
     * @param tenantId
     */
    void updateManyExceWarnData(Long tenantId);

    //更新发票的异常预警字段 单个的时候
    void updateImageExceWarnData(Long tenantId,Long imageId);
    //解挂
    boolean unhookImages(Long tenantId, String ticketCode,List<Long> ticketIds);
    //删除影像检查有没有单据
    void checkDeleteImage(Long tenantId, List<Long> ticketIds);
    //检查是否有发票再利用数据
    void checkTicketReuse(Long tenantId, List<Long> ticketIds);
    //检查是否有发票重复数据
    void checkTicketRepeatAndReuse(Long tenantId, List<Long> ticketIds, OperateEnum operateEnum, String source);
    /**
     * Single-ticket overload of the list form above, taking the same OperateEnum and source
     * arguments.
     */
    void checkTicketRepeatAndReuse(Long tenantId, Long ticketId, OperateEnum operateEnum, String source);
    //检查发票是否重复
    String checkTicketRepeat(String entityCode, TicketEntity ticketEntity, JSONObject ticketJson,Long tenantId);

    /**
     * Ticket ids arrive here as one String rather than a List<Long>, and the ticket is given as a
     * raw map together with its entity code.
     */
    void deleteReuseData(Long tenantId, Map<String, Object> ticketMap, String entityCode, String ticketIds, String fromSource);
    //发送发票MQ消息
    void sendTicketMq(String tenantCode, Long ticketId, String entityCode, String needUpdateOrInsert);
    //判断当前单据的提交状态是否允许提交
    boolean checkCommitStatus(Long tenantId, String billId);

    //组票生成规则检验
    JSONObject checkBill(String tenantCode, CheckParams checkParams);

    //判断单据是否可以提交
    Tuple2<Boolean, String> checkCommit(Long tenantId, String billId);

    //获取发票的附件及销货清单
    JSONObject selectTicketAttachmentAndSalesList(Long tenantId, Long ticketId);
    //保存image到本地
    boolean saveImageLocal(ImageEntity imageEntity);
    //判断对应的发票有没有明细和附件
    List<TicketEntity> selectIsExistSalesListAndAttch(Long tenantId,List<Long> billIds);

    //清除单据的关联数据
    void cleanBillData(Long tenantId, List<String> billIds);
    //获取重复发票所在的单据信息
    String getRepeatBillCode(Long tenantId, Integer isRepeat, String repeatTag,Long ticketId, JSONObject entityJson);

    /**
     * 设置 公共附件id和orgid
     * @param tenantId
     * @param billId
     * @param orgId
     * @param annexId
     */
    void setAnnexOrgId(Long tenantId, String billId, Long orgId, Long annexId);

    //同步单据包括明细和其他
    void syncBillTicket(Long tenantId,String id,String imageId);

    //同步普票、专票
    void syncTicket(Long tenantId,Long ticketId);

    /**
     * The taxOrgMap argument has the same String-to-ConfigDictionaryItem shape as in
     * getTicketInfo, so one lookup map can serve both calls.
     */
    JSONObject getBillInfo(List<Map<String, Object>> billData, String fieldList, Map<String, ConfigDictionaryItem> taxOrgMap);
    /**
     * Bill ids are passed as a single String, unlike the List<String> used by cleanBillData.
     */
    List<Map<String, Object>> getTicketInfo(Long tenantId, String billIds, Integer billTicketType, Integer settType, Map<String, ConfigDictionaryItem> taxOrgMap);
    /**
     * Returns a String, whereas the older checkedVerify returns a map, so callers of the two
     * cannot swap them freely.
     */
    String checkedVerifyNew(Long tenantId, Long addUserCode, String ticketId, Map<String, Object> ticketMap, Long userId, String userName);

    /**
     * The BGYFW implementation calls this after merging recognized fields into the ticket map and
     * before addTicketByCode, with id null when no existing ticket matched, so the flag must be
     * set on the map that is about to be saved.
     */
    void handleTicketAddFlag(Map<String, Object> ticketMap, String entityCode, Long id, TicketRecogBean recogBean);

    /**
     * Takes the same parameters as deleteImageAndTicketByImageIds.
     */
    boolean deleteImages(Long tenantId, List<Long> imageIdList);

    /**
     * Returns BaseBillEntity objects, the same element type that submitAudit and
     * billReturnDeleteSend accept.
     */
    List<BaseBillEntity> matchBill(Long tenantId, String entityCode, Map<String, Object> ticketMap);

    /**
     * The bill list has the type returned by matchBill, so the matches for one ticket map can be
     * passed straight in.
     */
    void submitAudit(Long tenantId, Long ticketId, String entityCode, List<BaseBillEntity> baseBillEntityList);

    /**
     * Pairs a list of TicketEntity with the same OperateEnum and source arguments that
     * checkTicketRepeatAndReuse takes.
     */
    void handleTicketSheet(Long tenantId, List<TicketEntity> ticketDTOS, OperateEnum operateEnum, String source);

    //重新计算单证异常预警: {在规则校验了一遍, 异常增减, 预警增减}, 无单证时为null
    Integer[] recheckTicketExceWarn(Long tenantId, String billCode, Long imageId);

    //重新计算单据异常预警数
    void recheckBillExceWarnNum(BaseBillEntity baseBillEntity, JSONObject updateJson);

    //验证并保存影像信息提交
    List<Long> updateImageCommit(Long imageId, Long tenantId, Long userId, String userName, Date commitTime, Integer ticketCheckStatus);

    //根据发票封面获取单证列表
    List<Map<String, Object>> selectTicketListByInvoiceCover(Long tenantId, String billCode);

    //发送单据退回删除通知
    void billReturnDeleteSend(Long tenantId, List<BaseBillEntity> billEntityList);
}
