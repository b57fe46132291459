/*
 * Saves a ticket's form data, either changing an existing ticket (operateType 0) or adding a new
 * one tied to an image (operateType 1). check validates the request. process parses formData into
 * a JSON map and fills it through setUserInfo and checkVerifyStatus. It then updates the ticket in
 * place, replaces it with a ticket of the new code, or inserts a new ticket. After a successful
 * save it runs the isSendVerify hook, updates the image and hooks the bill through
 * updateCheckBillImage, rechecks tickets that shared the old repeat or reuse tags, and queues a
 * recalculation message. isSendVerify and getCompanyNo are empty protected hooks that a subclass
 * can override.
 */
package com.calnelor.elephant.wilmar.image.controller.ticket.process.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.SaveTicketDataRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.BillTicketReuseService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BizRuleService;
import com.calnelor.elephant.wilmar.image.core.expand.DroolsService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillTicketReuseEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 *   新增保存单证数据
 */
@Dispatch(isDefault = true)
@Service
public class DefaultSaveTicketDataProcess extends AbstractProcess<SaveTicketDataRequest, Boolean> {

    @Autowired
    private TicketService ticketService;
    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private ImageService imageService;
    @Autowired
    private ConfigDictionaryService configDictionaryService;
    @Autowired
    private BillImageTicketService billImageTicketService;
    @Autowired
    private DroolsService droolsService;
    @Autowired
    private RabbitmqUtils rabbitmqUtils;
    @Autowired
    private BillTicketRelationService billTicketRelationService;
    @Autowired
    private BillTicketReuseService billTicketReuseService;
    @Autowired
    private BizRuleService bizRuleService;
    /**
     * Used only to run the type-change replacement (clear relations, insert the new ticket, delete
     * the old one) as one transactional unit.
     */
    @Autowired
    private EntityServiceWrapper entityService;

    @Override
    protected void check(SaveTicketDataRequest request) throws ValidationException {
        // The parent check runs first, then an if/else chain, so at most one operateType error is
        // reported; ticketCode is checked separately after the chain.
        super.check(request);
        if(ValidatorUtil.isEmpty(request.getOperateType())){
            throw new ValidationException("操作类型【operateType】不能为空");
        } else if (!Constants.NUMBER_ZERO.equals(request.getOperateType()) && !Constants.NUMBER_ONE.equals(request.getOperateType())) {
            throw new ValidationException("操作类型【operateType】传参有误：1-新增,0-修改");
        } else if(Constants.NUMBER_ZERO.equals(request.getOperateType()) && ValidatorUtil.isEmpty(request.getSubTicketId())){
            throw new ValidationException("子单证ID【subTicketId】不能为空");
        } else if(Constants.NUMBER_ONE.equals(request.getOperateType()) && ValidatorUtil.isEmpty(request.getImageId())){
            throw new ValidationException("影像ID【imageId】不能为空");
        }
        if(ValidatorUtil.isEmpty(request.getTicketCode())){
            throw new ValidationException("单证code【ticketCode】不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(SaveTicketDataRequest request) throws RuntimeException {
        // This lookup sits outside the try block, so a missing user raises ValidationException to
        // the caller instead of becoming a failed response.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if(null == authorizedUser){
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // Stays 0 unless a row is updated or a new id is created, and it gates all post-save work
        // at the end of process.
        int count = 0;
        // Start as the request's ids and are replaced by the new ticket id whenever a ticket is
        // inserted, so post-save steps always target the saved row.
        Long preTicketId = request.getParTicketId();
        Long subTicketId = request.getSubTicketId();
        Long imageId = null;
        boolean isUpdateType = false;
        // Filled only on the change path, so on an add origTicketCode stays empty and
        // checkOtherTicket receives empty tags and does nothing.
        String origTicketCode = "";
        String repeatTag = "";
        String reuseTag = "";
        // Any exception here, including the ValidationException thrown inside the transactional
        // lambda, becomes a failed response carrying its message; post-save steps run outside this
        // block.
        try{
            JSONObject jsonObject = new JSONObject();
            // Empty or missing formData leaves an empty JSON object, which setUserInfo still fills
            // with system fields.
            if(!StringHelp.safeIsEmpty(request.getFormData())){
                jsonObject = JSONObject.parseObject(request.getFormData());
            }
            //设置用户信息
            jsonObject = setUserInfo(authorizedUser, request, jsonObject);
            if(Constants.NUMBER_ZERO.equals(request.getOperateType())){
                // 获取原单证信息
                TicketEntity ticketEntity = ticketService.selectBaseTicketById(request.getParTicketId());
                if(null == ticketEntity){
                    return CommonResponse.failed("没有找到原单证数据.");
                }
                //判断单证类型 多票包含其他影像数据，不允许修改类型
                if(checkManyUpdate(ticketEntity, request.getTicketCode())){
                    return CommonResponse.failed("多票包含其他影像数据，不允许修改类型.");
                }
                // A different ticketCode means the row must move to another ticket type, so the
                // later branch replaces the ticket instead of updating it.
                if (!request.getTicketCode().equals(ticketEntity.getTicketCode())){
                    isUpdateType = true;
                    origTicketCode = ticketEntity.getTicketCode();
                }
                // 验真结果
                checkVerifyStatus(jsonObject, request.getTicketCode(), authorizedUser.getTenantId(), subTicketId, ticketEntity.getCheckStatus(), isUpdateType);
                // 判断单证类型是否改变
                if(!isUpdateType){
                    // 未改变更新单证数据
                    count = ticketService.updateTicketByParam(request.getSubTicketId(), ticketEntity.getTicketCode(), jsonObject);
                } else {
                    // 改变-走删除原单证、新增新单证流程，在同一事务中：失败时原单证关系一并恢复
                    final JSONObject ticketJson = jsonObject;
                    // Clearing the relations first and setting the flags in ticketJson means the
                    // new ticket is inserted with no repeat or reuse marks from the old one.
                    Long id = entityService.transactionalExecute(() -> {
                        clearRepeatReuse(ticketJson, request.getSubTicketId(), ticketEntity.getTicketCode());
                        // Drops the old row's id from the form data so the insert produces a new
                        // id instead of reusing it.
                        ticketJson.remove("id");
                        Long newId = ticketService.insertInheritTicketByCode(request.getTicketCode(), ticketJson);
                        if(null == newId){
                            throw new ValidationException("单证保存失败，请检查.");
                        }
                        // If nothing was deleted, the freshly inserted ticket is removed again and
                        // an exception is raised, so the old and new tickets never exist side by
                        // side.
                        int num = ticketService.deleteTicketByCode("ticket", request.getParTicketId());
                        if (num == 0){
                            ticketService.deleteTicketByCode("ticket", newId);
                            throw new ValidationException("原单证删除失败，请重新操作.");
                        }
                        return newId;
                    }).get();
                    // Both ids now point to the new ticket, so the verify hook, hook logic and
                    // queue message all use it.
                    preTicketId = id;
                    subTicketId = id;
                    // Any positive id counts as one saved row.
                    count = id > 0 ? 1 : 0;
                }
                //影像ID
                imageId = ticketEntity.getImageId();
                // 重复和复用标签
                repeatTag =  ticketEntity.getRepeatTag();
                // The tags come from the stored entity read before the replacement, so
                // checkOtherTicket can still re-evaluate the group the old ticket belonged to.
                reuseTag = ticketEntity.getReuseTag();
            }
            // A separate if rather than else; check guarantees that only one of the two branches
            // matches.
            if(Constants.NUMBER_ONE.equals(request.getOperateType())){
                //影像类型和公司号
                ImageEntity imageEntity = imageService.selectOne(authorizedUser.getTenantId(), request.getImageId());
                if(null == imageEntity ){
                    return CommonResponse.failed("新增影像数据不存在.");
                }
                // The new ticket takes its public flag and batch number from its image.
                jsonObject.put("is_public", imageEntity.getIsPublic());
                jsonObject.put("batch_no", imageEntity.getBatchNo());
                // 设置单据数据
                if(null != request.getBillCode()){
                    // 设置单证单据号
                    BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());
                    // An unknown bill code aborts before any insert, so no half-hooked ticket is
                    // written.
                    if(null == billEntity){
                        return CommonResponse.failed("新增单据数据不存在，无法挂接.");
                    }
                    jsonObject.put("bill_code", billEntity.getBillCode());
                    jsonObject.put("is_hooked", YesOrNoEnum.YES.getCode());
                }
                // 设置单证验真信息 -- 判断各自是否需要
                checkVerifyStatus(jsonObject, request.getTicketCode(), authorizedUser.getTenantId(), null, null, true);
                Long id = ticketService.insertInheritTicketByCode(request.getTicketCode(), jsonObject);
                // A null id is reported as a failed save; nothing has been inserted that needs
                // cleanup.
                if(null == id){
                    return CommonResponse.failed("单证保存失败，请检查.");
                }
                preTicketId = id;
                subTicketId = id;
                count = id > 0 ? 1 : 0;
                imageId = request.getImageId();
            }
        }catch (Exception e){
            return CommonResponse.failed("保存异常：" + e.getMessage());
        }
        // Post-save steps run only after a write; their exceptions are not caught and propagate to
        // the caller.
        if(count > 0){
            // 判断 是否发送 验证消息
            isSendVerify(subTicketId, request.getTicketCode(), authorizedUser);
            // 更新影像标签标签--更新关联单实时生成单据
            updateCheckBillImage(authorizedUser.getTenantId(), request.getBillCode(), imageId, request.getTicketCode(), origTicketCode, isUpdateType, preTicketId);
            //对其他单证的重复与复用状态进行检查更新操作
            checkOtherTicket(repeatTag, reuseTag);
            // The message carries the possibly new ticket id together with the requested ticket
            // code.
            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("ticketId", subTicketId);
            paramMap.put("ticketCode", request.getTicketCode());
            paramMap.put("source", "编辑单证保存后重算单证");
            rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap);
            return CommonResponse.ok("保存成功", true);
        }
        // Reached when the in-place update touched zero rows.
        return CommonResponse.failed("无记录保存成功");
    }

    /**
     * Returns true only when the stored code is ticketMany, the new code differs, and the image
     * has more than one ticket. Example: ticketMany with 3 tickets on its image changing to
     * ticketInvoice gives true; with 1 ticket it gives false.
     */
    private boolean checkManyUpdate(TicketEntity entity, String updateTicketCode){
        if ("ticketMany".equals(entity.getTicketCode())) {
            if (!"ticketMany".equals(updateTicketCode)){
                List<TicketEntity> entityList = ticketService.selectBaseTicketByImageID(entity.getImageId());
                if (!CollectionUtils.isEmpty(entityList) && entityList.size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mutates and returns the same JSON object. A change only stamps update fields; an add stamps
     * create, scan, tenant and image fields, plus box coordinates only when they are given.
     */
    private JSONObject setUserInfo(IAuthorizedUser authorizedUser, SaveTicketDataRequest request, JSONObject jsonObject){
        jsonObject.put("ticket_code", request.getTicketCode());
        if(Constants.NUMBER_ZERO.equals(request.getOperateType())){
            // 设置修改人、修改时间
            jsonObject.put("update_time", System.currentTimeMillis());
            jsonObject.put("update_user_id", authorizedUser.getId());
            jsonObject.put("update_user_name", authorizedUser.getUsername());
        }else {
            jsonObject.put("create_time", System.currentTimeMillis());
            // 创建人、修改人
            jsonObject.put("create_user_id", authorizedUser.getId());
            jsonObject.put("create_user_name", authorizedUser.getUsername());
            jsonObject.put("scan_user_id", authorizedUser.getId());
            jsonObject.put("scan_user_name", authorizedUser.getUsername());
            // 租户
            jsonObject.put("tenant_id", authorizedUser.getTenantId());
            // 影像ID
            jsonObject.put("image_id", request.getImageId());
            // 设置框的四坐标
            if(null != request.getXPoint()){
                jsonObject.put("x_point", request.getXPoint());
            }
            if(null != request.getYPoint()){
                jsonObject.put("y_point", request.getYPoint());
            }
            if(null != request.getWidth()){
                jsonObject.put("width", request.getWidth());
            }
            if(null != request.getHeight()){
                jsonObject.put("height", request.getHeight());
            }
        }
        //设置标签
        if(!CollectionUtils.isEmpty(request.getLabelIdList())){
            // Label ids are joined without spaces, so ids 3 and 7 become "3,7".
            jsonObject.put("ticketLabel.ids", request.getLabelIdList().stream().map(r -> r.toString()).collect(Collectors.joining(",")));
        }
        // 设置复核字段
        boolean isReplace = bizRuleService.checkTicketIsReplace(authorizedUser.getTenantId(), jsonObject);
        if(isReplace){
            jsonObject.put("is_replace", YesOrNoEnum.YES.getCode());
        } else {
            jsonObject.put("is_replace", YesOrNoEnum.NO.getCode());
        }
        // 设置含税金额
        jsonObject.put("tax_amount", bizRuleService.getTicketTaxAmount(authorizedUser.getTenantId(), jsonObject));
        // 公司号
        getCompanyNo(authorizedUser.getTenantId(), request.getTicketCode(), jsonObject);
        return jsonObject;
    }

    private void updateCheckBillImage(Long tenantId, String billCode, Long imageId, String ticketCode, String origTicketCode,
                                      boolean isUpdateType, Long preTicketId){
        // With no image id nothing is done, including the bill hook that would otherwise follow.
        if(null == imageId ){
            return;
        }
        JSONObject update = new JSONObject();
        boolean isLevel = false;
        // The image type changes only when the ticket type moves to or from ticketAttachment.
        // Example: ticketInvoice to ticketAttachment sets ATTACHMENT; ticketAttachment to
        // ticketInvoice sets TICKET.
        if(isUpdateType && ("ticketAttachment".equals(ticketCode) || "ticketAttachment".equals(origTicketCode))){
            // 判断修改内容
            if("ticketAttachment".equals(ticketCode)){
                update.put("image_type", ImageTypeEnum.ATTACHMENT.getCode());
            }else {
                update.put("image_type", ImageTypeEnum.TICKET.getCode());
            }
            isLevel = true;
        }
        // 设置影像单据的退回修改标签
        checkImageModify(tenantId, billCode, update);
        // The id is added only after the size check, so it never makes an otherwise empty update
        // look non-empty.
        if(update.size() > 0){
            update.put("id", imageId);
            boolean success = imageService.updateImageSelective(JSONObject.parseObject(update.toString(), ImageEntity.class));
            // resetLevel runs only when the image update succeeded, the image type changed and a
            // bill code exists; every other case falls back to the repeat/reuse hook.
            if(success && isLevel && !StringHelp.safeIsEmpty(billCode)){
                // 更新影像同级对象,执行挂接
                billImageTicketService.resetLevel(tenantId, billCode);
            } else {
                // 保存直接执行生成单据-- 增加单据状态为退回修改
                billImageTicketService.checkTicketRepeatAndReuse(tenantId, preTicketId, OperateEnum.HOOK, billCode);
            }
            return;
        }
        // With no image fields to change, the ticket is still checked and hooked against the bill.
        billImageTicketService.checkTicketRepeatAndReuse(tenantId, preTicketId, OperateEnum.HOOK, billCode);
    }

    /**
     *  设置影像单据的退回修改标签
     * @param tenantId
     * @param billCode
     * @param update
     */
    protected void checkImageModify(Long tenantId, String billCode, JSONObject update){
        // A blank bill code skips the lookup and leaves update untouched.
        if(StringHelp.safeIsEmpty(billCode)){
            return;
        }
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        // Only a bill in returned status marks the image as modified; a missing bill or any other
        // status adds nothing.
        if(null != billEntity && BillDataStatusEnum.BEEN_RETURNED.getCode().equals(billEntity.getBillDataStatus())){
            update.put("return_status", ImageReturnStatusEnum.MODIFY.getCode());
        }
    }

    /**
     * Sets check_status and related fields in orgEntity from the tenant's ticket_check_content
     * dictionary, keyed by item code.
     */
    private void checkVerifyStatus(JSONObject orgEntity, String ticketCode, Long tenantId, Long ticketId,
                                   Integer checkStatus, boolean isUpdateType){
        Map<String, ConfigDictionaryItem> dictionaryMap = Maps.newHashMap();
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
        if(!CollectionUtils.isEmpty(dictionaryItemList)){
            // If item codes repeat, the first item is kept instead of throwing on the duplicate
            // key.
            dictionaryMap = dictionaryItemList.stream()
                    .collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        }
        String newTicketCode = ticketCode;
        // Invoices are keyed by type, so ticketInvoice with a non-empty invoice_type looks up
        // "ticketInvoice_" followed by that type instead of the plain code.
        if("ticketInvoice".equals(ticketCode) && ValidatorUtil.isNotEmpty(orgEntity.getString("invoice_type"))){
            newTicketCode = ticketCode + "_" + orgEntity.getString("invoice_type");
        }
        ConfigDictionaryItem dictionaryItem = dictionaryMap.get(newTicketCode);
        // Without a matching item, or with verification switched off for it, the ticket is marked
        // as not checkable at the end of the method.
        if(null != dictionaryItem && dictionaryItem.isCheckVerify()){
            JSONArray jsonArray = JSONArray.parseArray(dictionaryItem.getVerifyFields());
            // An item that enables verification but lists no fields is also marked as not
            // checkable.
            if(null == jsonArray || jsonArray.size() == 0){
                // 没有配置验真字段
                setVerifyField(orgEntity, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
                return;
            }
            // For an unchanged type, verification is reset only if a configured orgField holds
            // different non-empty values in the form and the stored row.
            if(!isUpdateType){
                // 未改变主字段
                Map<String, Object> entityMap = ticketService.selectByTicketCode(ticketCode, ticketId);
                // No stored row leaves the verification fields as submitted.
                if(null == entityMap){
                    return;
                }
                int count = 0;
                for(int i = 0; i < jsonArray.size(); i++){
                    JSONObject object = jsonArray.getJSONObject(i);
                    String field = object.getString("orgField");
                    // A field that is empty on either side never counts, so clearing a value does
                    // not reset verification. Example: two configured fields with one changed
                    // value give count 1, which resets the status.
                    if(ValidatorUtil.isNotEmpty(orgEntity.get(field)) && ValidatorUtil.isNotEmpty(entityMap.get(field))
                            && !orgEntity.get(field).toString().equals(entityMap.get(field).toString())){
                        count += 1;
                    }
                }
                // No compared field changed, so the existing verification result is kept.
                if(count == 0){
                    return;
                }
            }
            // Any relevant change or type change resets to the default status with an empty
            // remark, so the ticket must be verified again.
            setVerifyField(orgEntity, CheckStatusEnum.DEFAULT.getCode(), "");
            return;
        }
        setVerifyField(orgEntity, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
    }

    /**
     * Clears the task, user id and user name of any earlier check along with setting the status
     * and remark.
     */
    private void setVerifyField(JSONObject orgEntity,Integer checkStatus, String remark){
        orgEntity.put("check_status", checkStatus);
        orgEntity.put("check_remark", remark);
        orgEntity.put("check_task_id", "");
        orgEntity.put("check_user_id", 0L);
        orgEntity.put("check_user_name", "");
    }

    /**
     * Deletes the old ticket's repeat and reuse relation rows and clears those flags in the JSON
     * that the replacement ticket is inserted from.
     */
    private void clearRepeatReuse(JSONObject jsonObject, Long ticketId, String ticketCode){
        // 处理单证是否重复、是否存在复用标识信息
        billTicketRelationService.deleteBillTicketRelation(ticketId, ticketCode);
        billTicketReuseService.deleteBillTicketReuse(ticketId, ticketCode);
        // 处理单证重复类型修改为否 修改复用类型为否
        jsonObject.put("is_repeat", YesOrNoEnum.NO.getCode());
        jsonObject.put("repeat_tag", "");
        jsonObject.put("is_reuse", YesOrNoEnum.NO.getCode());
        jsonObject.put("reuse_tag", "");
    }

    /**
     * A group of one is no longer a duplicate, so its last row is deleted and that ticket's flags
     * are cleared.
     */
    private void checkOtherTicket(String repeatTag, String reuseTag) {
        //对重复单证表或复用单证表进行检查，如果只剩下一张单证，则对剩下的这一张的重复或复用标识进行更新。
        if(!StringHelp.safeIsEmpty(repeatTag)){
            List<BillTicketRelationEntity> relationEntityList = billTicketRelationService.selectBillTicketRelation(repeatTag);
            if(!CollectionUtils.isEmpty(relationEntityList)){
                // Example: if two tickets shared a tag and one left the group, the one remaining
                // row is removed and its ticket marked not repeated.
                if(relationEntityList.size() == 1){
                    //删除表中的此张单证信息，并对单证表的该字段终值
                    billTicketRelationService.deleteBillTicketRelation(relationEntityList.get(0).getTicketId(), relationEntityList.get(0).getTicketCode());
                    Map<String, Object> update = Maps.newHashMap();
                    update.put("is_repeat", YesOrNoEnum.NO.getCode());
                    update.put("repeat_tag", "");
                    ticketService.updateTicketByParam(relationEntityList.get(0).getTicketId(), relationEntityList.get(0).getTicketCode(), update);
                }
                //对剩下的单证发送处理请求
                relationEntityList.forEach(r -> billImageTicketService.sendTicketMq(r.getTicketId(), r.getTicketCode(), "编辑单证保存后重算其他单证重复"));
            }
        }

        // Reuse groups follow the same rule as repeat groups, using the reuse table and flags.
        if(!StringHelp.safeIsEmpty(reuseTag)){
            List<BillTicketReuseEntity> reuseEntities = billTicketReuseService.selectBillTicketReuse(reuseTag);
            if(!CollectionUtils.isEmpty(reuseEntities)){
                if(reuseEntities.size() == 1){
                    //删除表中的此张单证信息，并对单证表的该字段终值
                    billTicketReuseService.deleteBillTicketReuse(reuseEntities.get(0).getTicketId(), reuseEntities.get(0).getTicketCode());
                    Map<String, Object> update = Maps.newHashMap();
                    update.put("is_reuse", YesOrNoEnum.NO.getCode());
                    update.put("reuse_tag", "");
                    ticketService.updateTicketByParam(reuseEntities.get(0).getTicketId(), reuseEntities.get(0).getTicketCode(), update);
                }
                //对剩下的单证发送处理请求
                reuseEntities.forEach(r -> billImageTicketService.sendTicketMq(r.getTicketId(), r.getTicketCode(), "编辑单证保存后重算其他单证复用"));
            }
        }
    }

    /**
     * 保存后是否发送验真，默认不发送
     */
    protected void isSendVerify(Long ticketId, String ticketCode, IAuthorizedUser authorizedUser){ }

    /**
     * Empty by default; setUserInfo calls it last with the JSON being built, so an override can
     * add fields to the ticket data.
     */
    protected void getCompanyNo(Long tenantId, String ticketCode, JSONObject jsonObject){ }
}
