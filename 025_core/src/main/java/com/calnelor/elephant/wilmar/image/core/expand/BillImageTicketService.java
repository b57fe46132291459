package com.calnelor.elephant.wilmar.image.core.expand;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.core.expand.bean.BillRecogBean;
import com.calnelor.elephant.wilmar.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;

import io.vavr.Tuple2;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Bill, image and ticket operations; every method takes its tenant or user scope as arguments.
 */
public interface BillImageTicketService {
    /**
     * 批量删除账单和图片以及关联
     *
     * @param tenantId
     * @param billIds
     * @param isDeleByImport
     * @return
     */
    boolean deleteBillData(Long tenantId, List<String> billIds, boolean isDeleByImport);

    /**
     * 批量删除图片和票据
     * @param tenantId
     * @param imageIds
     * @return
     */
    boolean deleteImageAndTicketByImageIds(Long tenantId, List<Long> imageIds);

    /**
     * 批量删除影像和影票据的订正信息
     * @param tenantId
     * @param ticketIds
     * @param userCode
     * @return
     */
    Map<String,List<Long>> deleteTicketData(Long tenantId, List<Long> ticketIds,String userCode);

    /**
     * 单据的智能识别信息回退
     * @param billId
     * @param userCode
     * @return
     */
    boolean updateRecogBillInfo(Long billId, String userCode);

    /**
     * 插入或者更新影票据智能识别结果
     * @param ticketRecogBean
     */
    void insertOrUpdateRecogInfo(TicketRecogBean ticketRecogBean);

    /**
     * 比对金额，把影票据和图片一对一关联
     * @param billId
     * @param userCode
     * @return
     */
    Map<String, Object> checkedVerify(Long billId, String userCode,Map<String,Object> params,Long tenantId,String source);

    /**
     * 插入或者更新影票据识别信息
     * @param billRecogBean
     * @return
     */
    Long insertOrUpdateBillRecogInfo(BillRecogBean billRecogBean);



    /**
     * 根据ticket上的金额自动挂接影像
     * @param billId
     * @param userCode
     * @param ticketIds
     * @param needRefreshBill
     * @return
     */
    boolean autoHookImages(Long billId, String userCode, List<Long> ticketIds, Integer needRefreshBill);


    /**
     * 手动挂接影像 生成retailId
     * @param billId
     * @param userCode
     * @param ticketId
     * @return
     */
    boolean manualHookImages(Long billId, String userCode, Long ticketId,List<Long> hookTickets);


    /**
     * 获取账单的图片类型
     * @return
     */
    Map<String, Long> getBillImageType(String billCode, Long tenantId, Long recordId, String type);

    /**
     * 校验正式票据的异常和警告
     * @param ticketRecognize
     * @param data
     * @return
     */
    JSONObject checkTicketExceAndWarn(Long ticketRecognize, JSONObject data);


    /**
     * Returns a bill code as a string; isSupportByMainlynbr decides whether mainlynbr takes part
     * in the lookup.
     */
    String getRepeatBillCode(Integer isSupportByMainlynbr, String mainlynbr, Long tenantId, String userCode, String billTitle, String billVersion, String seriesCode, String orgName);

    /**
     * 根据接口推送的结果，影像返回主流程判断是否继续流转
     * @param uploadId
     * @param tenantId
     */
    void resetLevel(String uploadId,Long tenantId);

    /**
     * 更新票据结构化不冲删
     * @param billId
     * @param userCode
     */
    void resetLevel(Long billId, String userCode);

    /**
     * 回退时图像不满足回退条件时更新图像Jobstatus
     * @param images
     * @param userCode
     */
    void resetLevel(List<ImageEntity> images,String userCode);

    /**
     * 账单渠道回退
     * @param billList
     * @param status
     * @param msg
     * @param userCode
     * @return
     */
    boolean backBillInfoAndLog(List<String> billList,Integer importStatus,Integer status,String msg,Long tenantId,String userCode,Long flag);

    /**
     * 重新计算影像异常警告
     * @param billId
     */
    void updateManyExceWarnData(Long billId);

    /**
     * 重新计算Image异常警告
     * @param imageId
     * @param tenantId
     */
    void updateImageExceWarnData(Long imageId, Long tenantId);

    /**
     * 手动解挂接
     * @param billId
     * @param userCode
     * @param hookImages
     * @return true 成功  false 失败
     */
    boolean unhookImages(Long billId, String userCode, List<Long> hookImages);

    /**
     * 校验影像重用---重用则删除
     * @param imageIds
     */
    void checkDeleteImage(Long tenantId, List<Long> imageIds);

    /**
     * 校验正式票据是否被使用
     * @param ticketIds
     */
    void checkTicketReuse(Long tenantId, List<Long> ticketIds);

    /**
     * 校验正式票据是否被使用/是否重复
     * @param ticketIds
     */
    void checkTicketRepeatAndReuse(Long tenantId, List<Long> ticketIds,
            OperateEnum operateModifyInfo, String userCode);

    /**
     * 校验正式票据是否被使用/是否重复
     * @param tenantId
     * @param key
     */
    void checkTicketRepeatAndReuse(Long tenantId, Long key, OperateEnum operateModifyInfo, String userCode);

    /**
     * 生成ticket_pool流水号
     * @param billId
     * @param size
     * @return
     */
    Tuple2<String, String> generateSerialNumber(Long billId, Long tenantId,Integer[] size);

    /**
     * 账单重用时删除ticket数据
     * @param sourceId
     * @param params
     * @param userCode
     * @param source
     * @param remark 
     */
    void deleteReuseData(Long sourceId, Map<String, Object> params, String userCode,
            String source, String remark);

    /**
     * 发送订正消息
     * @param billId
     * @param source
     * @param userCode
     */
    void sendTicketMq(Long billId, String userCode, String source);

    /**
     * 回退时需要处理的数据
     * @param flowRecordList
     * @param isChangeStatus
     * @param userCode
     */
    Map<String, Object> checkBackBill(BaseBillEntity flowRecordList, boolean isChangeStatus, String userCode);

    /**
     * Builds the push data for deleted images of the given bill and retail ids, keyed by field
     * name.
     */
    Map<String, Object> setImageDeletePushData(Long tenantId, BaseBillEntity flowRecordList, List<Long> retailIds);

    /**
     * 校验提交的账单
     * 1.当账单状态不在允许提交范围内，直接提示用户，没权限访问；
     * 2.当账单状态为分配或回退但用户代码与transuser相同，提示“账单正在提交”；
     * 3. 其他情况，提交的账单可以继续提交；
     * @param billId
     * @param userCode
     */
    boolean checkCommitStatus(Long billId, String userCode);

    /**
     * Returns ticket attachment and sales list data for one bill within a tenant as a single JSON
     * object.
     */
    JSONObject selectTicketAttachmentAndSalesList(Long billId, Long tenantId);

    /**
     * Checks ticket numbers of a bill; it returns nothing, so any result must come from side
     * effects or exceptions.
     */
    void checkTicketNumber(Long billId, Long tenantId, String userCode);

    /**
     * 图片数据本地保存
     * @param image
     */
    boolean saveImageLocal(ImageEntity image);

    /**
     * Overload keyed by retailId and raw bill data; the other overload is keyed by billId and
     * returns a list of ids.
     */
    void updateImageCommit(Map<String,Object> billData,Long retailId, Long tenantId, String userCode, Date commitTime);

    /**
     * Filters the given ticket ids to those that have a sales list or attachment.
     */
    List<TicketEntity> selectIsExistSalesListAndAttch(Long tenantId, List<Long> ticketIds);

    /**
     * Returns an Integer array of counts that the Integer[] overload of recheckBillExceWarnNum
     * accepts.
     */
    Integer[] recheckTicketExceWarn(Long orgId, String userCode, Long tenantId);
    /**
     * 重新统计账单异常数量推送
     * @param counts
     * @param billData
     * @param warnNum
     * @param isOpenApi
     */
    void recheckBillExceWarnNum(Integer[] counts,JSONObject billData,Integer warnNum,Integer isOpenApi);

    /**
     * 重新统计账单异常数量推送
     * @param bill
     * @param billData
     */
    void recheckBillExceWarnNum(BaseBillEntity bill,JSONObject billData);

    /**
     * 暂存提交后将影像和票关联起来
     * @param billId
     * @param tenantId
     * @param categoryCode
     * @param userCode
     * @param commitTime
     * @param type
     * @return
     */
    List<Long> updateImageCommit(Long billId,Long tenantId, Long categoryCode, String userCode, Date commitTime, Integer type,String invoiceNumber,String invoiceCode);
    /**
     * 单据ID获取关联 影票集合
     * @param billId 单据ID
     * @param userCode 用户代码
     * @return List<Map<String,Object>> 影票集合
     */
    List<Map<String,Object>> selectTicketListByInvoiceCover(Long billId,String userCode);
    /**
     * 内部构建影票数据格式
     * @param images
     * @param tickets
     * @return
     */
    List<Map<String, Object>> setTicketListCover(List<ImageEntity> images, List<TicketEntity> tickets);

    /**
     * Checks the original invoice number and code of a ticket against the uniqueCode JSON.
     */
    void checkOrigInvoiceNoCode(TicketEntity originTicket, JSONObject uniqueCode, String userCode, Long tenantId);

    /**
     * The two boolean flags choose whether the repeat check and the reuse check are run.
     */
    String checkTicketRepeat(String key, TicketEntity ticket, JSONObject uniqueCode, Long billId, boolean checkTicketRepeat, boolean checkTicketReuseEntity);

    /**
     * Takes an untyped map, so the keys it reads are fixed only by the implementation.
     */
    void checkTicketAndSave(Map<String, Object> saveData);

    /**
     * The code and operatorBy values are passed straight through with the bill and user identity.
     */
    void scanCheckSendData(Long billId, String userCode, Long tenantId, String code, String operatorBy);

    /**
     * Writes a new serial number to the ticket with the given id, recording both userCode and
     * operatorBy.
     */
    void updateTicketSerialNumber(Long id, String serialNumber, String userCode, String operatorBy);

    /**
     * Sets the org id on a bill's annexes; data carries the extra fields for the update.
     */
    void setAnnexOrgId(Long billId, String userCode, Long orgId, JSONObject data, Long tenantId);

    /**
     * Returns the invoice cover image as a Base64 string built from the send map and the ticket
     * list.
     */
    String getInvoiceCoverImageBase64(Map<String, Object> send, List<Map<String, Object>> ticketList);

    /**
     * Returns the SharePoint URL wrapped in a CommonResponse instead of throwing on failure.
     */
    CommonResponse<String> reSharepointUrl(ImageEntity imageEntity,String operatorBy,Long code,String userCode,String idCode);
    /**
     * 上传封面
     * @param retailId
     * @param source
     * @param userCode
     * @param baseRetailEntity
     * @param tickets
     * @param remark 
     */
    String saveInvoiceCover(Long retailId,String source ,String userCode, BaseBillEntity baseRetailEntity,List<Map<String, Object>> tickets, String remark);

    /**
     * 回退时需要处理的数据
     * @param billId
     * @param userCode
     */
    void backHandleSendData(Long billId, String userCode);

    /**
     * 业务侧调用认证获取用户信息与原智能勾票服务获取账单信息
     */
    JSONObject getUserInfoandSalesbillInfo(long billId, Map<String, String> orgTenantUser, String billCode, String userCode, String billTypes);

    /**
     * 上报异常票据数据
     * 
     * @param copyrightData
     * @param ticketList
     * @param userCode
     */
    void insertCooperateTicket(JSONObject copyrightData, JSONArray ticketList, String userCode);

    /**
     * Looks up sales data for one sales bill id on behalf of the given user.
     */
    JSONObject getSalesInfo(Long salesBillId, String userCode);

    /**
     * Overload-free counterpart of resetLevel(Long, String) that takes the same bill and user
     * arguments.
     */
    void onlyRestlevel(Long billId, String userCode);

    /**
     * replaceTemp is passed as a string flag together with the bill, user and tenant identity.
     */
    void sendVerifyAndCalc(Long billId, String userCode, Long tenantId, Long userId, String replaceTemp);


    /**
    * 支持对公校验、查验、正式票据验真能力 一定结构化的数据推进最后（不存在异常时），
    * 或者在提交时立即发起验证
     * @param billId
     */
    void afterVerify(Long billId);
}
