/*
 * Declares operations over bills, images and tickets for one tenant. They cover deleting and
 * cleaning data, saving recognition beans, hooking and unhooking images, repeat and reuse checks,
 * exception and warning levels, commit, serial numbers and syncing. Almost every method takes a
 * Long tenant id, and most name their target by a String tag, a bill code, a bill id, or image and
 * ticket ids. Results come in several shapes: boolean flags, lists of Long ids, raw field maps,
 * fastjson JSONObject values, vavr Tuple2 pairs and an Integer array.
 */
package com.calnelor.elephant.image.core.expand;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.expand.bean.BillRecogBean;
import com.calnelor.elephant.image.core.expand.bean.HookTicketBean;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;

import io.vavr.Tuple2;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The overloads resetLevel(String, Long) and resetLevel(Long, String) differ only in argument
 * order. Java picks between them by the static argument types, so swapping a tag and a tenant id
 * silently calls the other method with no compile error.
 */
public interface BillImageTicketService {

    /**
     * 删除票据及影像数据
     * @param tenantId
     * @param billCodes
     */
    boolean deleteBillData(Long tenantId, List<String> billCodes, boolean deleteImage);

    boolean deleteImageAndTicketByImageIds(Long tenantId, List<Long> imageIds);

    /**
     * Returns String keys mapped to lists of Long ids, so one call can report several groups of
     * ids to the caller.
     */
    Map<String, List<Long>> deleteTicketData(Long tenantId, List<Long> ticketIds, String tag);

    boolean updateRecogBillInfo(Long billId, String tag);

    void insertOrUpdateRecogInfo(TicketRecogBean ticketRecogBean);

    /**
     * 查验校验
     * @param tenantId
     * @param tag
     * @param checkedTicket
     */
    Map<String, Object> checkedVerify(Long tenantId, String tag, Map<String, Object> checkedTicket,
                                      Long imageId, String ticketCode);

    /**
     * 保存或更新OCR解析数据
     * @param billRecogBean
     * @return
     */
    public Long insertOrUpdateBillRecogInfo(BillRecogBean billRecogBean);

    /**
     * 自动订阅
     * @param imageIds
     * @return
     */
    boolean autoHookImages(Long tenantId, String tag, List<Long> imageIds, Integer type);

    /**
     * 手动合票
     *
     * @param imageIds
     */
    List<Long> manualHookImages(Long tenantId, String tag,
                                Long imageIds, List<Long> hookedImages);

    /**
     * A variant of manualHookImages that takes HookTicketBean items and a BaseBillEntity instead
     * of plain Long image ids, and also returns a list of Long ids.
     */
    List<Long> manualHookImagesTicket(Long tenantId, String tag,
                                      Long hookImageId, List<HookTicketBean> hookImages, BaseBillEntity billEntity);

    /**
     * Takes the same inputs as manualHookImagesTicket except the bill entity.
     */
    List<Long> manualHookImagesAmount(Long tenantId, String tag,
                                      Long hookImageId, List<HookTicketBean> hookImages);

    Map<String, Long> getBillImageType(String tag, Long tenantId, Long imageId,
                                      String ticketCode, String msg);

    JSONObject checkTicketExceAndWarn(Long tenantId, JSONObject ticket);

    /**
     * 重置异常和告警数据
     * @param tag
     */
    void resetLevel(String tag, Long tenantId);

    /**
     * 重置异常和告警数据
     * @param tenantId
     * @param tag
     */
    void resetLevel(Long tenantId, String tag);

    /**
     * 重置异常和告警数据
     * @param imageEntities
     */
    void resetLevel(List<ImageEntity> imageEntities, String level);

    /**
     * 只重置异常和告警，不重置数据
     * @param tenantId
     * @param tag
     */
    void onlyResetLevel(Long tenantId, String tag);

    /**
     * Paging runs through the Integer pageNo and pageSize over the given tags, and the whole batch
     * reports a single boolean.
     */
    boolean backBillInfoAndLog(List<String> tags,
                               Integer pageNo, Integer pageSize, String remark,
                               Long userId, String userName, Long tenantId);

    /**
     * 批量校验发票异常和告警
     * @param tenantId
     */
    void updateManyExceWarnData(Long tenantId);

    void updateImageExceWarnData(Long tenantId, Long imageId);

    /**
     * 解除订阅
     */
    boolean unhookImages(Long tenantId, String tag, List<Long> imageIds);

    /**
     * 解除票据影像
     * @param tenantId
     * @param tag
     * @param checkRepeatImageIds
     */
    boolean unhookRepeatImages(Long tenantId, String tag, List<Long> checkRepeatImageIds);

    /**
     * 删除影像数据
     * @param tenantId
     * @param imageIds
     */
    void checkDeleteImage(Long tenantId, List<Long> imageIds);

    /**
     * 验证票据本身是否重复订阅
     * @param tenantId
     * @param imageIds
     */
    void checkTicketReuse(Long tenantId, List<Long> imageIds);

    /**
     * 验证票据是否重复推送和票据本身重复订阅
     * @param tenantId
     * @param imageIds
     * @param operateEnum
     * @param tag
     */
    void checkTicketRepeatAndReuse(Long tenantId, List<Long> imageIds, OperateEnum operateEnum, String tag);
    /**
     * The single-image counterpart of the List overload above, taking the same OperateEnum and
     * tag.
     */
    void checkTicketRepeatAndReuse(Long tenantId, Long imageId, OperateEnum operateEnum, String tag);

    /**
     * 验证票据重复推送
     * @param tag
     * @param imageEntity
     * @param param
     */
    String checkTicketRepeat(String tag, TicketEntity imageEntity, JSONObject param, Long tenantId);

    /**
     * 删除重复影像
     */
    void deleteReuseData(Long tenantId, Map<String, Object> image,
                         String tag, String errorMsg, String operation);

    /**
     * Here the operation is a plain String, whereas the repeat and reuse checks and
     * handleTicketSheet take an OperateEnum.
     */
    void sendTicketMq(Long tenantId, Long imageId, String ticketCode, String operation);

    /**
     * 发票状态
     * @param tenantId
     * @param tag
     * @return
     */
    boolean checkCommitStatus(Long tenantId, String tag);

    /**
     * Returns a Boolean paired with a String, unlike the bare boolean of checkCommitStatus, so a
     * result can carry text alongside the flag.
     */
    Tuple2<Boolean, String> checkCommit(Long tenantId, String tag);

    JSONObject selectTicketAttachmentAndSalesList(Long tenantId, Long billId);

    boolean saveImageLocal(ImageEntity imageEntity);

    List<TicketEntity> selectIsExistSalesListAndAttch(Long tenantId, List<Long> checkHookIds);

    /**
     * 校验岗提交：影像及其销货清单、附件置为已提交
     * @return 更新的影像ID
     */
    List<Long> updateImageCommit(Long imageId, Long tenantId, Long userId, String userName, Date commitTime, Integer ticketCheckStatus);

    /**
     * 提交更新影像信息：sendMq 中的 sapImageIds、purchaserIds 及 billImageId
     */
    void updateImageCommit(Map<String, Object> sendMq, Long billImageId, Long commitUserId, String commitUserName, Date commitTime);

    /**
     * 生成单据流水号
     * @return 流水号与提示
     */
    Tuple2<String, String> generateSerialNumber(Long tenantId, Long billId, Integer[] exceWarnNum);

    /**
     * 重新校验单据（或影像）下触发过规则的单证
     * @return {重新触发规则数, 异常单证数变化, 预警单证数变化}；没有这样的单证时为 null
     */
    Integer[] recheckTicketExceWarn(Long tenantId, String billCode, Long imageId);

    /**
     * 重新计算单据的异常预警：单据下异常、预警单证数加上单据本身的校验结果，写入 updateJson
     */
    void recheckBillExceWarnNum(BaseBillEntity baseBillEntity, JSONObject updateJson);

    /**
     * 根据发票封面获取单证列表
     */
    List<Map<String, Object>> selectTicketListByInvoiceCover(Long tenantId, String billCode);

    /**
     * Returns void, whereas deleteBillData on the same tenant and bill codes returns a boolean and
     * takes a deleteImage flag.
     */
    void cleanBillData(Long tenantId, List<String> billCodes);

    String getRepeatBillCode(Long tenantId, Integer type, String billCode, Long imageId);

    /**
     * Returns void and takes two StringBuffer arguments, so any text it produces for the caller
     * can only come back through those buffers or the ticket JSONObject.
     */
    void checkLegalPerson(Long tenantId, String tag, JSONObject ticket,
                          Map<String, ConfigDictionaryItem> emailMap, StringBuffer buffer, StringBuffer warningBuffer);

    void setAnnexOrgId(Long tenantId, String tag, Long imageId, Long annexOrgId);

    List<Map> syncBillTicket(Long tenantId, String billCode, String billStatus);

    /**
     * The two syncTicket overloads differ only by a Consumer of each ticket's field map, which
     * lets the caller receive per-ticket data. This shorter form takes no such callback.
     */
    void syncTicket(Long tenantId, List<Long> ticketIds, boolean isTriggerHook);

    void syncTicket(Long tenantId, List<Long> ticketIds,
                    boolean isTriggerHook,
                    Consumer<Map<String, Object>> ticketConsumer);

    /**
     * Like syncImagePackageTicket, it returns a raw List<Map>, and the caller must know which keys
     * the maps hold.
     */
    List<Map> packageSyncTicket(Long tenantId, Long ticketId, boolean isExec);

    List<Map> syncImagePackageTicket(Long tenantId, Long imagePackageId, boolean isExec);

    /**
     * Receives the invoices already loaded as field maps, with an error string and a config map,
     * and takes no tenant id, unlike most methods here.
     */
    JSONObject getBillInfo(List<Map<String, Object>> invoices, String error,
                           Map<String, ConfigDictionaryItem> salesConfig, boolean warningAll);

    List<Map<String, Object>> getTicketInfo(Long tenantId, String tag, Integer this4Image, Integer disAuth,
                                            Map<String, ConfigDictionaryItem> hookConfig);

    String checkedVerifyNew(Long tenantId, Long ticketId, String ticketCode, Map<String, Object> billInfo,
                            Long scannerId, String scannerName);

    /**
     * Returns void with a Map and a TicketRecogBean as inputs, so its only effects are changes to
     * those objects or to stored data.
     */
    void handleTicketAddFlag(Map<String, Object> ticketData, String tag,
                             Long tenantId, TicketRecogBean ticketRecogBean);

    /**
     * Has the same parameter types and boolean result as deleteImageAndTicketByImageIds.
     */
    boolean deleteImages(Long tenantId, List<Long> imageIds);

    void clearTicketAttachmentRelation(Long tenantId, Long imageId, Long ticketId);

    void handleTicketSheet(Long tenantId, List<TicketEntity> ticketEntities, OperateEnum operate, String tag);

    Long createEmptyBillCodeTicket(Long tenantId, Long imageId);

    /**
     * The amount is a BigDecimal, which keeps exact decimal scale rather than floating-point
     * rounding.
     */
    void calculateAmount(Long tenantId, Map<String, Object> imageData,
                         BigDecimal taxExcludedAmount, OperateEnum operate);

    /**
     * Takes the bills as already loaded entities rather than as codes or ids.
     */
    void billReturnDeleteSend(Long tenantId, List<BaseBillEntity> bills);
}
