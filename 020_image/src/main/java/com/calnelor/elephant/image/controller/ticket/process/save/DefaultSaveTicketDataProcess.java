/*
 * Saves a ticket linked to an image from a form submission: it either edits a stored ticket or
 * adds a new one, chosen by the request's operate type. check validates the request first. process
 * merges the form JSON with user and derived fields through setUserInfo. In edit mode it then runs
 * permission, concurrency, amount, repeat and type-change checks, and either updates the row in
 * place or, when the ticket code changes, deletes and reinserts it in one transaction. Private
 * helpers set verification, signature, source-file, organisation and modification fields in that
 * shared JSONObject before it is persisted; after a write, process refreshes the image, related
 * repeat and reuse groups, exception warnings and the bill state, or queues a recheck.
 */
package com.calnelor.elephant.image.controller.ticket.process.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.SaveTicketDataRequest;
import com.calnelor.elephant.image.core.business.application.collect.task.service.TaskQueueService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketCheckContentConfig;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketCompareConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.elephant.image.core.business.enums.InvoiceTypeEnum;
import com.calnelor.elephant.image.core.business.enums.ResourceEnum;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.common.TicketSupport;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketReuseService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.domain.ticket.TicketSourceFileService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.expand.DroolsService;
import com.calnelor.elephant.image.core.expand.impl.billimageticket.DefaultBillImageTicketServiceImpl;
import com.calnelor.elephant.image.core.facade.application.auth.DataResourceFacade;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketDetailFacade;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.facade.application.edit.TicketEditFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BillTicketReuse;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.ImageOrgUtils;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.elephant.image.core.util.ValidateUtils;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.imagesaas.dict.CheckSignStatus;
import com.calnelor.imagesaas.dict.InvoiceStatus;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.dict.RecStatus;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 单证保存
 *
 */
@Dispatch(isDefault = true)
@Service
public class DefaultSaveTicketDataProcess extends AbstractProcess<SaveTicketDataRequest, Boolean> {

    /**
     * Reads and writes ticket rows by id and ticket code; most persistence in process goes through
     * its updateTicketByParam, selectByTicketCode and insertInheritTicketByCode.
     */
    @Autowired
    private TicketService ticketService;

    /**
     * Looks up bills by code for the permission check, for hooking a new ticket to a bill and for
     * moving a submitted bill back after a save.
     */
    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private ImageService imageService;

    /**
     * Supplies raw dictionary items, read here for ticket_check_content and ticket_repeat_field.
     */
    @Autowired
    private ConfigDictionaryService configDictionaryService;

    /**
     * Carries most follow-up work around a save: repeat and reuse recomputation, level resets,
     * attachment relations, sheet handling and exception or warning updates.
     */
    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private DroolsService droolsService;

    /**
     * Sends the asynchronous recheck message when the saved ticket has no bill code.
     */
    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    /**
     * Holds repeat relations keyed by ticket id and code, or grouped by repeat tag.
     */
    @Autowired
    private BillTicketRelationService billTicketRelationService;

    /**
     * Holds reuse relations keyed by ticket id and code, or grouped by reuse tag.
     */
    @Autowired
    private BillTicketReuseService billTicketReuseService;

    @Autowired
    private TicketSourceFileService ticketSourceFileService;

    /**
     * Reads typed dictionaries, such as ticket_check_content as TicketCheckContentConfig and the
     * ticket compare config.
     */
    @Autowired
    private ConfigService configService;

    /**
     * Used only to obtain, per tenant id, the object on which checkConsecutiveNumber is called.
     */
    @Autowired
    private BeanDispatcher beanDispatcher;

    @Autowired
    private TaskQueueService taskQueueService;

    @Autowired
    private DataResourceFacade dataResourceFacade;

    @Autowired
    private TicketEditFacade ticketEditFacade;

    @Autowired
    private ImageFileService imageFileService;

    /**
     * Tenant settings are read with a default of NO, so an absent setting disables the
     * multipurpose-ticket and permission features.
     */
    @Autowired
    private ConfigSettingsService configSettingsService;

    /**
     * Resolves organisations from a purchaser tax number, both as a list and by filling org fields
     * into the JSON.
     */
    @Autowired
    private ImageOrgUtils imageOrgUtils;

    @Autowired
    private TicketDetailFacade ticketDetailFacade;

    @Autowired
    private TicketFacade ticketFacade;

    @Autowired
    private TicketSupport ticketSupport;

    /**
     * Runs the delete-and-reinsert of a ticket-code change inside transactionalExecute.
     */
    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Rejects a request unless operateType is 0 (modify, which needs parTicketId and subTicketId)
     * or 1 (add, which needs imageId), as the error message spells out, and ticketCode is set. The
     * label limit is handed to ValidateUtils with the message that at most five labels may be set;
     * getLabelIdList is dereferenced here, so the list must be non-null.
     */
    @Override
    protected void check (SaveTicketDataRequest request) throws ValidationException {
        super.check(request);

        if (ValidatorUtil.isEmpty(request.getOperateType())) {
            throw new ValidationException("操作类型【operateType】不能为空");
        }

        if (!Constants.NUMBER_ZERO.equals(request.getOperateType()) && !Constants.NUMBER_ONE.equals(request.getOperateType())) {
            throw new ValidationException("操作类型【operateType】传参有误：1-新增,0-修改");
        }

        if (Constants.NUMBER_ZERO.equals(request.getOperateType())) {
            if (ValidatorUtil.isEmpty(request.getParTicketId())) {
                throw new ValidationException("父单证ID【parTicketId】不能为空");
            }

            if (ValidatorUtil.isEmpty(request.getSubTicketId())) {
                throw new ValidationException("子单证ID【subTicketId】不能为空");
            }
        }

        if (Constants.NUMBER_ONE.equals(request.getOperateType()) && ValidatorUtil.isEmpty(request.getImageId())) {
            throw new ValidationException("影像ID【imageId】不能为空");
        }

        if (ValidatorUtil.isEmpty(request.getTicketCode())) {
            throw new ValidationException("单证code【ticketCode】不能为空");
        }
        ValidateUtils.checkArgument(request.getLabelIdList().size() > 5, "最多只能打5个标签");
    }

    /**
     * Runs only when the request names a bill: the bill is fetched by code and the caller must
     * hold the bill-detail edit resource for the request's page and scene, otherwise a
     * ValidationException is thrown. Without a bill code no check happens; inside process the
     * exception is caught and returned as a failed response.
     */
    protected void  checkDataResource(Long tenantId, SaveTicketDataRequest request){
        if (ValidatorUtil.isNotEmpty(request.getBillCode())){
            final BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, request.getBillCode());
            if (!dataResourceFacade.existBillDetailResourceAuth(tenantId, request.getPageCode(), request.getScene(), billEntity, ResourceEnum.BILL_DETAILS_EDIT.getCode()))
                throw new ValidationException("没有操作权限");
        }
   }

    /**
     * Returns a failed response for business rejections and for any exception thrown inside the
     * try block; the follow-up steps after that block are outside its catch. count records whether
     * a row was written and gates all follow-up work, while preTicketId and subTicketId start as
     * the request's ids and are replaced by the new id whenever a ticket is inserted.
     */
    @Override
    protected CommonResponse<Boolean> process(SaveTicketDataRequest request) throws RuntimeException {
        // This throw happens before the try block, so a missing user reaches the caller as an
        // exception rather than a failed response; tenant id, user id and names are needed by
        // every step below.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        // Only a YES setting enables the purchaser-tax-number organisation lookup in edit mode and
        // the level reset near the end.
        Integer checkNVatPermissionValue = configSettingsService.select(authorizedUser.getTenantId(), EntityMeta.ConfigSettings.IS_CHECK_N_VAT_PERMISSION.code(), Integer.class, YesOrNoEnum.NO.getCode());
        boolean checkPermission = YesOrNoEnum.YES.getCode().equals(checkNVatPermissionValue);
        int count = 0;
        Long preTicketId = request.getParTicketId();
        Long subTicketId = request.getSubTicketId();
        Long imageId = null;
        // These locals carry facts from the edit branch to the follow-up steps: whether the ticket
        // code or invoice type changed, the previous code, the stored invoice type and tax number,
        // and the stored repeat and reuse tags for checkOtherTicket.
        boolean isUpdateType = false;
        boolean isUpdateInvoiceType = false;
        String oldPurchaserTaxNo = "";
        String origTicketCode = "";
        String repeatTag = "";
        String reuseTag = "";
        String oldInvoiceType = "";
        try {
            JSONObject jsonObject = new JSONObject();
            // An empty formData leaves an empty object, so setUserInfo still adds the user and
            // derived fields.
            if (!StringHelp.safeIsEmpty(request.getFormData())) {
                jsonObject = JSONObject.parseObject(request.getFormData());
            }
            jsonObject = setUserInfo(authorizedUser, request, jsonObject);
            // In edit mode image_id comes from the submitted form, in add mode setUserInfo has
            // just copied it from the request. The image's file is then loaded only for a positive
            // file id; otherwise imageFile stays null and processTicketSourceFile leaves
            // is_source_file at 0.
            ImageEntity imageEntity = imageService.selectOne(authorizedUser.getTenantId(), jsonObject.getLong(EntityMeta.Ticket.IMAGE_ID.code()));
            if (null == imageEntity) {
                return CommonResponse.failed("影像数据不存在.");
            }

            //获取文件对象
            ImageFile imageFile = imageEntity.getFileId() != null && imageEntity.getFileId() > 0 ? imageFileService.selectOne(imageEntity.getFileId()) : null;

            // Edit branch. parTicketId names the stored ticket that is validated and possibly
            // deleted, while subTicketId, together with the stored ticket code, addresses the row
            // that is read back and updated.
            if (Constants.NUMBER_ZERO.equals(request.getOperateType())) {
                checkDataResource(authorizedUser.getTenantId(), request);
                // Comparing tenants makes a ticket of another tenant give the same answer as a
                // missing one.
                TicketEntity ticketEntity = ticketService.selectBaseTicketById(request.getParTicketId());
                if (null == ticketEntity || !Objects.equals(ticketEntity.getTenantId(), authorizedUser.getTenantId())) {
                    return CommonResponse.failed("没有找到原单证数据.");
                }

                //校验验真状态 防并发处理
                if (ValidatorUtil.isNotEmpty(jsonObject.getInteger(EntityMeta.Ticket.CHECK_STATUS.code())) && !Objects.equals(ticketEntity.getCheckStatus(), jsonObject.getInteger(EntityMeta.Ticket.CHECK_STATUS.code()))) {
                    // A non-empty check_status in the form must equal the stored value; if
                    // verification changed it meanwhile the save is refused so stale verification
                    // data is not written back. A form without check_status skips this guard.
                    return CommonResponse.failed("验真状态已更新，请重试.");
                }

                //一票多用删除 减金额校验 金额负数
                final Integer isMultipurposeTicket = configSettingsService.select(authorizedUser.getTenantId(),
                        EntityMeta.ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), Integer.class, YesOrNoEnum.NO.getCode());
                // With multipurpose tickets enabled, an invoice ticket's used amount may be
                // edited, capped by stored used plus balance. Example: used 30 and balance 70 give
                // a cap of 100, so a request of 120 fails while 40 passes.
                if (YesOrNoEnum.YES.getCode().equals(isMultipurposeTicket)) {
                    if (EntityMeta.TicketInvoice.code().equals(ticketEntity.getTicketCode())) {
                        if (ValidatorUtil.isNotEmpty(request.getUsedAmount()) && request.getUsedAmount().compareTo(ticketEntity.getUsedAmount().add(ticketEntity.getBalanceAmount())) == 1) {
                            return CommonResponse.failed("您修改的个人可提报金额大于可提报金额，无法保存.");
                        }

                        // exception_key is a comma-separated list. A repeat_check entry blocks any
                        // change of the used amount; any other entry blocks it too unless
                        // used_amount_check is among the entries.
                        final List<String> exceptionKeys = ValidatorUtil.isNotEmpty(ticketEntity.getExceptionKey()) ? Arrays.asList(StringHelp.safeToString(ticketEntity.getExceptionKey()).split(",")) : new ArrayList<>();
                        if (exceptionKeys.contains("repeat_check") && ValidatorUtil.isNotEmpty(request.getUsedAmount()) && request.getUsedAmount().compareTo(ticketEntity.getUsedAmount()) != 0) {
                            return CommonResponse.failed("发票重复,请删除当前采集发票");
                        }

                        if (!exceptionKeys.contains("used_amount_check") && exceptionKeys.size() > 0 && ValidatorUtil.isNotEmpty(request.getUsedAmount()) && request.getUsedAmount().compareTo(ticketEntity.getUsedAmount()) != 0) {
                            return CommonResponse.failed("发票异常,请处理好异常后再修改提报金额");
                        }

                        // Example: used 30, balance 70 and a request of 40 give a balance of 30 +
                        // 70 - 40 = 60. The edited ticket gets used 40 and balance 60; every other
                        // ticket sharing its repeat tag gets only the balance, because used_amount
                        // is removed from the shared update object before those calls.
                        if (ValidatorUtil.isNotEmpty(request.getUsedAmount()) && request.getUsedAmount().compareTo(ticketEntity.getUsedAmount()) != 0) {
                            //可提报金额
                            final BigDecimal balanceAmount = ticketEntity.getUsedAmount().add(ticketEntity.getBalanceAmount()).subtract(request.getUsedAmount());
                            final List<Map<String, Object>> repeatTicketMap = ticketService.selectTicketByRepeatTag(authorizedUser.getTenantId(), ticketEntity.getRepeatTag(), EntityMeta.Ticket.code());
                            if (ValidatorUtil.isNotEmpty(repeatTicketMap)) {
                                // Ids are compared as strings so the edited ticket itself is left
                                // out of the list of other tickets with the same repeat tag.
                                final List<Long> ticketIds = repeatTicketMap.stream().filter(map -> !map.get(EntityMeta.Ticket.ID.code()).toString().equals(ticketEntity.getId().toString())).map(map -> Long.valueOf(map.get("id").toString())).collect(Collectors.toList());
                                JSONObject update = new JSONObject();
                                update.put(EntityMeta.Ticket.USED_AMOUNT.code(), request.getUsedAmount());
                                update.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), balanceAmount);

                                ticketService.updateTicketByParam(ticketEntity.getId(), EntityMeta.Ticket.code(), update);
                                update.remove(EntityMeta.Ticket.USED_AMOUNT.code());
                                ticketIds.forEach(id -> ticketService.updateTicketByParam(id, EntityMeta.Ticket.code(), update));
                            } else {
                                JSONObject update = new JSONObject();
                                update.put(EntityMeta.Ticket.USED_AMOUNT.code(), request.getUsedAmount());
                                update.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), balanceAmount);
                                ticketService.updateTicketByParam(ticketEntity.getId(), EntityMeta.Ticket.code(), update);
                            }
                            billImageTicketService.createEmptyBillCodeTicket(ticketEntity.getTenantId(), ticketEntity.getImageId());
                        }
                    }
                }

                //保存前校验
                String checkSaveCmdBeforeMessage = checkSaveCmdBefore(ticketEntity);
                // checkSaveCmdBefore returns an empty string here; any non-empty text becomes the
                // failure message, so an override can veto the save.
                if (ValidatorUtil.isNotEmpty(checkSaveCmdBeforeMessage)) {
                    return CommonResponse.failed(checkSaveCmdBeforeMessage);
                }

                // The stored row as a column map; its invoice_type and purchaser_no become the
                // baselines for change detection. When no row is found both baselines stay empty.
                Map<String, Object> sourceTicketMap = ticketService.selectByTicketCode(ticketEntity.getTicketCode(), subTicketId);
                if (ValidatorUtil.isNotEmpty(sourceTicketMap) && sourceTicketMap.get("tenant_id") != null
                        && !String.valueOf(sourceTicketMap.get("tenant_id")).equals(String.valueOf(authorizedUser.getTenantId()))) {
                    return CommonResponse.failed("没有找到原单证数据.");
                }
                if (ValidatorUtil.isNotEmpty(sourceTicketMap)){
                    oldInvoiceType = String.valueOf(sourceTicketMap.get("invoice_type"));
                    oldPurchaserTaxNo = GeneralUtil.asString(sourceTicketMap.get("purchaser_no"));
                }
                // reqFormData is parsed again from the raw request, so it holds only what the
                // client sent, without the fields setUserInfo added to jsonObject; invoice-type
                // and tax-number detection, the repeat check and checkRepeatTicket use this copy.
                JSONObject reqFormData = JSONObject.parseObject(request.getFormData());
                String reqInvoiceType = reqFormData.getString("invoice_type");

                String reqPurchaserTaxNo = reqFormData.getString("purchaser_tax_no");

                // With the permission setting on and a new non-blank purchaser tax number, the
                // first organisation found for it overwrites the org and purchaser fields in
                // jsonObject; a number with no organisation fails the save.
                if (checkPermission) {
                    boolean isUpdatePurchaserTaxNo = StringUtils.isNotBlank(reqPurchaserTaxNo) && !StringUtils.equals(reqPurchaserTaxNo, oldPurchaserTaxNo);
                    if (isUpdatePurchaserTaxNo) {
                        JSONArray orgList = imageOrgUtils.getOrgList(authorizedUser.getTenantId(), reqPurchaserTaxNo);
                        if (orgList.size() == 0) {
                            return CommonResponse.failed("税号:"+ reqPurchaserTaxNo +"不存在");
                        }
                        JSONObject org = (JSONObject)orgList.get(0);
                        jsonObject.put(EntityMeta.Ticket.ORG_ID.code(), Long.valueOf(org.getLongValue("orgId")));
                        jsonObject.put(EntityMeta.Ticket.ORG_CODE.code(), org.getString("orgCode"));
                        jsonObject.put(EntityMeta.Ticket.ORG_NAME.code(), org.getString("orgName"));
                        jsonObject.put(EntityMeta.Ticket.PURCHASER_TAX_NO.code(), org.getString("taxNum"));
                        jsonObject.put(EntityMeta.Ticket.PURCHASER_NAME.code(), org.getString("companyName"));
                    }
                }

                // When no stored row was found the baseline is empty, so any request, even one
                // without invoice_type, counts as a changed invoice type, which sends
                // checkVerifyStatus down its recompute path.
                if (!oldInvoiceType.equals(reqInvoiceType)) {
                    isUpdateInvoiceType = true;
                }

                //系统添加
                if (YesOrNoEnum.NO.getCode().equals(ticketEntity.getIsPublic())) {
                    // Only tickets whose is_public is NO run the repeat check, on the stored
                    // entity overlaid with the client's fields so edited values win; any returned
                    // text aborts the save.
                    JSONObject checkJson = new JSONObject();
                    checkJson.putAll(BeanUtils.convertJSON(ticketEntity));
                    if (!StringHelp.safeIsEmpty(reqFormData)) {
                        checkJson.putAll(reqFormData);
                    }
                    String repeatInfo = billImageTicketService.checkTicketRepeat(ticketEntity.getTicketCode(), ticketEntity, checkJson, authorizedUser.getTenantId());
                    if (ValidatorUtil.isNotEmpty(repeatInfo)) {
                        return CommonResponse.failed(repeatInfo);
                    }
                }
                //多票包含其他影像数据 不允许修改类型
                if (checkManyUpdate(ticketEntity, request.getTicketCode())) {
                    return CommonResponse.failed("多票包含其他影像数据，不允许修改类型.");
                }

                // A different ticket code switches to the delete-and-reinsert path below, and the
                // stored code is kept for updateCheckBillImage. Unless the new code is the
                // attachment code, ticketOTMTicket.id is set to 0.
                if (!request.getTicketCode().equals(ticketEntity.getTicketCode())) {
                    isUpdateType = true;
                    origTicketCode = ticketEntity.getTicketCode();
                    //附件要保持单证类型不变
                    if (!EntityMeta.TicketAttachment.code().equals(request.getTicketCode())) {
                        jsonObject.put("ticketOTMTicket.id", 0L);
                    }
                }
                // The client's check_status was only needed for the concurrency guard; removing it
                // means only checkVerifyStatus can put a verification status into the saved data.
                jsonObject.remove("check_status");
                checkVerifyStatus(jsonObject, request.getTicketCode(), authorizedUser.getTenantId(), subTicketId, ticketEntity.getCheckStatus(), isUpdateType, isUpdateInvoiceType);

                // Each of these helpers changes jsonObject in place. checkOrgId compares against
                // the stored purchaser tax number, so an unchanged number with an org id already
                // set keeps the existing organisation.
                checkSignStatus(jsonObject, imageEntity, authorizedUser.getTenantId());

                processTicketSourceFile(imageFile, jsonObject);

                checkOrgId(authorizedUser.getTenantId(), ticketEntity.getPurchaserTaxNo(), jsonObject);

                checkAmount(jsonObject);

                // Same ticket code: update in place. Exceptions from checkRepeatTicket are only
                // logged and count as no repeat change, so they never block the save.
                if (!isUpdateType) {
                    boolean isRepeatFlag = false;
                    try {
                        isRepeatFlag = checkRepeatTicket(authorizedUser.getTenantId(), reqFormData, ticketEntity, subTicketId);
                    } catch (Exception e) {
                        logger.info("编辑后计算关系异常", e);
                    }

                    // Modification flags are derived before the system-managed repeat, exception,
                    // sheet, verification-task and amount fields are stripped, so values the form
                    // sends for those keys are not written.
                    handleTicketModifyFlag(authorizedUser.getTenantId(), sourceTicketMap, jsonObject);
                    jsonObject.remove(EntityMeta.Ticket.IS_REPEAT.code());
                    jsonObject.remove(EntityMeta.Ticket.REPEAT_TAG.code());
                    jsonObject.remove("is_exception");
                    jsonObject.remove(EntityMeta.Ticket.EXCEPTION_STATUS.code());
                    jsonObject.remove(EntityMeta.Ticket.WARNING_INFO.code());
                    jsonObject.remove(EntityMeta.Ticket.EXCEPTION_INFO.code());
                    jsonObject.remove(EntityMeta.Ticket.IS_EXIST_SHEET.code());
                    jsonObject.remove(EntityMeta.Ticket.CHECK_TASK_ID.code());
                    //提报金额相关数据
                    jsonObject.remove(EntityMeta.Ticket.USED_AMOUNT.code());
                    jsonObject.remove(EntityMeta.Ticket.BALANCE_AMOUNT.code());

                    //一票多用修改发票号码或代码后
                    if (isRepeatFlag && YesOrNoEnum.YES.getCode().equals(isMultipurposeTicket) && EntityMeta.TicketInvoice.code().equals(ticketEntity.getTicketCode())) {
                        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                                .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, authorizedUser.getTenantId())
                                .field(EntityMeta.Ticket.INVOICE_NO.code(), ConditionOp.eq, jsonObject.getString(EntityMeta.Ticket.INVOICE_NO.code()))
                                .field(EntityMeta.Ticket.INVOICE_CODE.code(), ConditionOp.eq, jsonObject.getString(EntityMeta.Ticket.INVOICE_CODE.code()))
                                .build();
                        final List<Map<String, Object>> mapList = ticketService.selectByCondition(EntityMeta.Ticket.code(), conditionQueryRequest);
                        if (ValidatorUtil.isNotEmpty(mapList)) {
                            jsonObject.put(EntityMeta.Ticket.USED_AMOUNT.code(), 0);
                            jsonObject.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), mapList.get(0).get(EntityMeta.Ticket.BALANCE_AMOUNT.code()));
                        } else {
                            if (ValidatorUtil.isNotEmpty(ticketEntity.getBillCode())) {
                                jsonObject.put(EntityMeta.Ticket.USED_AMOUNT.code(), jsonObject.get(EntityMeta.Ticket.AMOUNT_WITH_TAX.code()));
                                jsonObject.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), 0);
                            } else {
                                jsonObject.put(EntityMeta.Ticket.USED_AMOUNT.code(), 0);
                                jsonObject.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), jsonObject.get(EntityMeta.Ticket.AMOUNT_WITH_TAX.code()));
                            }
                        }
                    }
                    // count is what updateTicketByParam returns; a value of 0 or less ends in the
                    // no-record failure and skips every follow-up step.
                    count = ticketService.updateTicketByParam(request.getSubTicketId(), ticketEntity.getTicketCode(), jsonObject);
                } else {
                    // The form's create_time is read before the delete and insert so it can be
                    // written back afterwards as both create_time and scan_time.
                    Long createTime = jsonObject.getLong("create_time");
                    final JSONObject ticketJson = jsonObject;
                    //删除原单证与新增单证在同一事务中，新增失败（返回空或异常）时原单证及其关系一并恢复
                    Long id = entityService.transactionalExecute(() -> {
                        // Zero deleted rows throw a ValidationException, which the outer catch
                        // returns as a failed response with that message.
                        int num = ticketService.deleteTicketByCode("ticket", request.getParTicketId());
                        if (num == 0) {
                            throw new ValidationException("原单证删除失败，请重新操作.");
                        }
                        //清除重复和复用关系
                        clearRepeatReuse(ticketJson, request.getSubTicketId(), ticketEntity.getTicketCode());
                        //清除标记
                        resetTicketAddAndChangeFlag(ticketJson);

                        // id is dropped so the insert creates a new row; clearRepeatReuse and
                        // resetTicketAddAndChangeFlag have already reset relation and flag fields
                        // in ticketJson.
                        ticketJson.remove("id");

                        // Multipurpose invoices: tickets sharing the stored invoice number and
                        // code get their balance reset. With exactly one match its balance becomes
                        // the stored amount with tax. With several, stored used and balance are
                        // summed (missing used counts as 0, missing balance as the amount with
                        // tax), e.g. 30 + 70 = 100; the new row starts with used 0 and balance
                        // 100, and the stored id and every match get balance 100.
                        if (YesOrNoEnum.YES.getCode().equals(isMultipurposeTicket)) {
                            if (EntityMeta.TicketInvoice.code().equals(ticketEntity.getTicketCode())) {
                                final ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                                        .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, authorizedUser.getTenantId())
                                        .field(EntityMeta.Ticket.INVOICE_NO.code(), ConditionOp.eq, ticketEntity.getInvoiceNo())
                                        .field(EntityMeta.Ticket.INVOICE_CODE.code(), ConditionOp.eq, ticketEntity.getInvoiceCode())
                                        .build();

                                final List<Map<String, Object>> mapList = ticketService.selectByCondition(EntityMeta.Ticket.code(), conditionQueryRequest);
                                if (ValidatorUtil.isNotEmpty(mapList)) {
                                    JSONObject update = new JSONObject();

                                    if (mapList.size() == 1) {
                                        update.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), ticketEntity.getAmountWithTax());
                                    } else {
                                        final BigDecimal usedAmount = ticketEntity.getUsedAmount() != null ? ticketEntity.getUsedAmount() : BigDecimal.ZERO;
                                        final BigDecimal balanceAmount = ticketEntity.getBalanceAmount() != null ? ticketEntity.getBalanceAmount() : ticketEntity.getAmountWithTax();
                                        final BigDecimal newBalanceAmount = usedAmount.add(balanceAmount);

                                        ticketJson.put(EntityMeta.Ticket.USED_AMOUNT.code(), 0);
                                        ticketJson.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), newBalanceAmount);
                                        update.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), newBalanceAmount);
                                        ticketService.updateTicketByParam(ticketEntity.getId(), EntityMeta.Ticket.code(), update);
                                    }
                                    mapList.forEach(ticket -> ticketService.updateTicketByParam(Long.valueOf(StringHelp.safeToString(ticket.get(EntityMeta.Ticket.ID.code()))), EntityMeta.Ticket.code(), update));
                                } else {
                                    // No ticket shares the number: a stored bill code means the
                                    // whole amount with tax counts as used, otherwise it all stays
                                    // as balance.
                                    if (ValidatorUtil.isNotEmpty(ticketEntity.getBillCode())) {
                                        ticketJson.put(EntityMeta.Ticket.USED_AMOUNT.code(), ticketJson.get(EntityMeta.Ticket.AMOUNT_WITH_TAX.code()));
                                        ticketJson.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), 0);
                                    } else {
                                        ticketJson.put(EntityMeta.Ticket.USED_AMOUNT.code(), 0);
                                        ticketJson.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), ticketJson.get(EntityMeta.Ticket.AMOUNT_WITH_TAX.code()));
                                    }
                                }
                            }
                        }

                        // The insert uses the new ticket code; a null id throws inside the
                        // transaction, and the value obtained through get() is the new id.
                        Long newId = ticketService.insertInheritTicketByCode(request.getTicketCode(), ticketJson);
                        if (null == newId) {
                            throw new ValidationException("单证保存失败，请检查.");
                        }
                        return newId;
                    }).get();
                    preTicketId = id;
                    subTicketId = id;
                    // count becomes 1 only for a positive new id, which also gates the timestamp
                    // restore just below.
                    count = id > 0 ? 1 : 0;

                    //更新扫描时间
                    if (count > 0) {
                        Map<String, Object> updateMap = Maps.newHashMap();
                        updateMap.put("create_time", createTime);
                        updateMap.put("scan_time", createTime);
                        ticketService.updateTicketByParam(preTicketId, "ticket", updateMap);
                    }
                }
                //更新影像表
                imageId = ticketEntity.getImageId();
                // Every non-null form entry whose key starts with ext is also written to the image
                // row, e.g. an ext1 value in the form lands on the image as well.
                Map<String, Object> extValue = jsonObject.entrySet().stream()
                        .filter(entry -> entry.getKey().startsWith("ext") && entry.getValue() != null)
                        .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));
                if (ValidatorUtil.isNotEmpty(extValue)) imageService.updateByParam(imageId, new JSONObject(extValue));

                // The stored tags are kept for checkOtherTicket, which tidies the repeat and reuse
                // groups this ticket belonged to before the edit.
                repeatTag = ticketEntity.getRepeatTag();
                reuseTag = ticketEntity.getReuseTag();

                //检查影像有无连号 触发连号检测
                checkTicketConsecutiveNumber(authorizedUser.getTenantId(), jsonObject.getString(EntityMeta.Ticket.INVOICE_NO.code()), ticketEntity ,isUpdateType);

                //清除附件关联索引关系
                if (EntityMeta.TicketAttachment.code().equals(request.getTicketCode())) {
                    billImageTicketService.clearTicketAttachmentRelation(authorizedUser.getTenantId(), ticketEntity.getImageId(), ticketEntity.getId());
                }

            }
            // Add branch: the new ticket inherits is_public and batch_no from the image. A
            // non-null billCode must name an existing bill; the ticket is then hooked to it with
            // the current time, the bill's system source and its id.
            if (Constants.NUMBER_ONE.equals(request.getOperateType())) {
                jsonObject.put("is_public", imageEntity.getIsPublic());
                jsonObject.put("batch_no", imageEntity.getBatchNo());

                if (null != request.getBillCode()) {
                    BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());

                    if (null == billEntity) {
                        return CommonResponse.failed("新增单据数据不存在，无法挂接.");
                    }
                    jsonObject.put("bill_code", billEntity.getBillCode());
                    jsonObject.put("is_hooked", YesOrNoEnum.YES.getCode());
                    jsonObject.put(EntityMeta.Ticket.HOOK_TIME.code(), System.currentTimeMillis());
                    jsonObject.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), billEntity.getSystemOrig());
                    jsonObject.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), billEntity.getId());

                    // Runs before verification fields are set and id is removed, so a snapshot
                    // taken there reflects the form at this point.
                    handleManyTicketAddFlag(billEntity, jsonObject);
                }

                // Adds pass isUpdateType as true, so checkVerifyStatus never takes its
                // keep-existing path and sets a verification status from configuration.
                checkVerifyStatus(jsonObject, request.getTicketCode(), authorizedUser.getTenantId(), null, null, true, isUpdateInvoiceType);

                jsonObject.remove("id");

                // After a non-null id, repeat and reuse relations are recomputed with
                // OperateEnum.DELETE for the image id the new ticket carries, scoped to its bill
                // code, which is null when no bill was given.
                Long id = ticketService.insertInheritTicketByCode(request.getTicketCode(), jsonObject);

                if (null == id) {
                    return CommonResponse.failed("单证保存失败，请检查.");
                }
                //检测删除后对应单据类型的 关系 复用 删除
                billImageTicketService.checkTicketRepeatAndReuse(authorizedUser.getTenantId(), Arrays.asList(jsonObject.getLong("image_id")), OperateEnum.DELETE, jsonObject.getString("bill_code"));
                preTicketId = id;
                subTicketId = id;
                count = id > 0 ? 1 : 0;
                // In add mode the image comes from the request; in edit mode it was taken from the
                // stored ticket, so updateCheckBillImage always receives the ticket's image.
                imageId = request.getImageId();
            }
            //保存标签历史
            ticketDetailFacade.saveSystemLabelHistory(authorizedUser.getId(), request.getLabelIdList());
            //重置影像等级
            if (checkPermission) {
                //重置对应影像红黄绿灯等级
                String billCode = imageEntity.getBillCode();
                // With the permission setting on, levels are reset per bill when the image is
                // hooked to one, otherwise per batch number with the user id; an image with
                // neither is left alone.
                if (ValidatorUtil.isNotEmpty(billCode)) {
                    //有单据
                    billImageTicketService.resetLevel(authorizedUser.getTenantId(), billCode);
                } else {
                    //无单据
                    final String batchNo = imageEntity.getBatchNo();
                    if (ValidatorUtil.isNotEmpty(batchNo)) {
                        billImageTicketService.resetLevel(batchNo, authorizedUser.getId());
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the branches, including the ValidationExceptions from
            // checkDataResource and the transaction, becomes a failed response carrying its
            // message.
            logger.error("保存异常", e);
            return CommonResponse.failed("保存异常：" + e.getMessage());
        }
        // Follow-up work runs only after a write. It reads the saved row back through subTicketId,
        // which after a reinsert or add is the new id. Exceptions from here on are not caught by
        // the block above.
        if (count > 0) {
            Map<String, Object> entityMap = ticketService.selectByTicketCode(request.getTicketCode(), subTicketId);
            //PDF验签
            ticketFacade.pdfVerify(entityMap);

            isSendVerify(subTicketId, request.getTicketCode(), authorizedUser);

            //更新对应影像挂接和标识
            updateCheckBillImage(authorizedUser.getTenantId(), request.getBillCode(), imageId, request.getTicketCode(), origTicketCode, isUpdateType, preTicketId);

            //检测其他相关单证的 复用 重复
            checkOtherTicket(repeatTag, reuseTag);

            // Exception and warning data are refreshed for the image and for the batch tied to it.
            if (imageId != null){
                // 审核批量添加异常警告数据
                billImageTicketService.updateManyExceWarnData(imageId);
                // 审核影像添加异常警告数据
                billImageTicketService.updateImageExceWarnData(authorizedUser.getTenantId(), imageId);
            }

            // 识别主数据 挂接 撤销数据 填充 的主数据ids
            billImageTicketService.updateRecogBillInfo(authorizedUser.getTenantId(), request.getBillCode());

            //重算异常以及警告
            if (StringHelp.safeIsEmpty(request.getBillCode())) {
                // Without a bill code, exceptions and warnings are recomputed asynchronously: a
                // message with ticket id, code and a source label goes to checkTicketExceWarnQueue
                // with the tenant code as a header.
                Map<String, Object> paramMap = Maps.newHashMap();
                paramMap.put("ticketId", subTicketId);
                paramMap.put("ticketCode", request.getTicketCode());
                paramMap.put("source", "编辑单证保存后重算单证");
                Map<String, Object> headers = new HashMap<>();
                headers.put("tenantCode", authorizedUser.getTenantCode());
                rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap, headers);
            } else {
                // With a bill code, a bill in BEEN_SUBMIT is moved back to TO_BE_SUBMIT; bills in
                // any other state, or a code with no bill, are left untouched.
                BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());
                if (!Objects.isNull(billEntity) && BillDataStatusEnum.fromCode(billEntity.getBillDataStatus()) == BillDataStatusEnum.BEEN_SUBMIT) {
                    JSONObject updater = new JSONObject();
                    updater.put(EntityMeta.BaseBill.BILL_DATA_STATUS.code(), BillDataStatusEnum.TO_BE_SUBMIT.getCode());
                    baseBillService.updateByBillIdSelective(billEntity.getId(), updater);
                }
            }

            return CommonResponse.ok("保存成功",true);
        } else {
            // Reached when nothing was written, e.g. an in-place update reporting no rows; none of
            // the follow-up steps run.
            return CommonResponse.failed("无记录保存成功");
        }
    }

    /**
     * 检查 单证代码 是否 不一致
     * @return
     */
    private boolean checkManyUpdate(TicketEntity entity, String updateTicketCode) {
        // Blocks changing the code of a ticketMany ticket only when its image holds more than one
        // ticket; a single-ticket image, or a change made from any other code, is allowed.
        if ("ticketMany".equals(entity.getTicketCode()) && !"ticketMany".equals(updateTicketCode))  {
            final List<TicketEntity> entityList = ticketService.selectBaseTicketByImageID(entity.getImageId());
            if (!CollectionUtils.isEmpty(entityList) && entityList.size() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置用户信息
     *
     * @param authorizedUser
     * @param request
     * @param jsonObject
     * @return
     */
    private JSONObject setUserInfo(IAuthorizedUser authorizedUser, SaveTicketDataRequest request, JSONObject jsonObject) {
        // Prepares jsonObject for either operate type; ticket_code is always the requested code.
        // An edit stamps update time, user and tenant; an add stamps create and scan time with the
        // same millisecond value, the creating and scanning user, tenant, image id and any region
        // coordinates the request carries, leaving absent ones untouched.
        jsonObject.put("ticket_code", request.getTicketCode());
        if (Constants.NUMBER_ZERO.equals(request.getOperateType())) {
            jsonObject.put("update_time", System.currentTimeMillis());
            jsonObject.put("update_user_id", authorizedUser.getId());
            jsonObject.put("update_user_name", authorizedUser.getUsername());
            jsonObject.put("tenant_id", authorizedUser.getTenantId());
        } else {
            long ccurrentTime = System.currentTimeMillis();
            jsonObject.put("create_time", ccurrentTime);
            jsonObject.put("create_user_id", authorizedUser.getId());
            jsonObject.put("create_user_name", authorizedUser.getUsername());
            jsonObject.put("scan_user_id", authorizedUser.getId());
            jsonObject.put("scan_user_name", authorizedUser.getUsername());
            jsonObject.put("scan_time", ccurrentTime);
            jsonObject.put("tenant_id", authorizedUser.getTenantId());
            jsonObject.put("image_id", request.getImageId());

            if (null != request.getXPoint()) {
                jsonObject.put("x_point", request.getXPoint());
            }

            if (null != request.getYPoint()) {
                jsonObject.put("y_point", request.getYPoint());
            }

            if (null != request.getWidth()) {
                jsonObject.put("width", request.getWidth());
            }

            if (null != request.getHeight()) {
                jsonObject.put("height", request.getHeight());
            }
        }

        // Labels are stored as a comma-joined string, e.g. ids 3 and 7 become 3,7; an empty or
        // null list writes an empty string, which clears earlier labels.
        if (ValidatorUtil.isNotEmpty(request.getLabelIdList())) {
            jsonObject.put("systemLabel.id", request.getLabelIdList().stream().map(Object::toString).collect(Collectors.joining(",")));
        } else {
            jsonObject.put("systemLabel.id", "");
        }

        // The remaining steps run in order: company number hook, attachment field clearing, then
        // copying a plane total into amount_with_tax, before the invoice-type adjustments read the
        // result.
        getCompanyNo(authorizedUser.getTenantId(), request.getTicketCode(), jsonObject);

        removeField(request.getTicketCode(), jsonObject);

        amountWithTax(request.getTicketCode(), jsonObject);

        final String invoiceType = jsonObject.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        // For the QC and QS invoice types the invoice code is replaced by a fixed literal text,
        // whatever the form sent.
        if (Arrays.asList(InvoiceType.QC.getCode(), InvoiceType.QS.getCode()).contains(invoiceType)) {
            jsonObject.put(EntityMeta.Ticket.INVOICE_CODE.code(), "全电发票");
        }

        // The request's specialInvoiceFlag overrides the form's value only when present.
        if (ValidatorUtil.isNotEmpty(request.getSpecialInvoiceFlag())) {
            jsonObject.put(EntityMeta.Ticket.SPECIAL_INVOICE_FLAG.code(), request.getSpecialInvoiceFlag());
        }

        return jsonObject;
    }

    /**
     * 更新影像状态
     *
     * @param tenantId
     * @param imageId
     * @param ticketCode
     * @param origTicketCode
     * @param isUpdateType
     */
    private void updateCheckBillImage(Long tenantId, String billCode, Long imageId, String ticketCode, String origTicketCode, boolean isUpdateType, Long preTicketId) {
        // Without an image there is nothing to update. Otherwise update collects image changes:
        // type correction from TicketSupport after a type change (its boolean result asks for a
        // level reset), a recognition status of RecStatus._2 and a cleared return state.
        if (null == imageId) {
            return;
        }
        JSONObject update = new JSONObject();
        //修改单证类型后影像 更正为采集状态
        boolean isLevel = ticketSupport.updateImageTypeWhenAttach(update, isUpdateType, ticketCode, origTicketCode);

        // 修改影像识别状态为已识别
        update.put(EntityMeta.Image.REC_STATUS.code(), RecStatus._2.getCode());

        // 重置影像退回信息
        checkImageModify(tenantId, imageId, update);

        // The image is updated selectively from the collected fields. When that succeeds, a level
        // reset was asked for and the bill code is non-empty, the bill's levels are reset;
        // otherwise repeat and reuse are recomputed for preTicketId with OperateEnum.HOOK.
        if (update.size() > 0) {
            update.put("id", imageId);
            boolean success = imageService.updateImageSelective(JSONObject.parseObject(update.toString(), ImageEntity.class));
            if (success && isLevel && !StringHelp.safeIsEmpty(billCode)) {
                billImageTicketService.resetLevel(tenantId, billCode);
            } else {
                //修改关联的其他的影像灯
                billImageTicketService.checkTicketRepeatAndReuse(tenantId, preTicketId, OperateEnum.HOOK, billCode);
            }
        } else {
            //修改关联的其他的影像灯
            billImageTicketService.checkTicketRepeatAndReuse(tenantId, preTicketId, OperateEnum.HOOK, billCode);
        }
    }

    //修改过影像的 更新影像相关信息 退回
    public void checkImageModify(Long tenantId, Long imageId, JSONObject update) {
        // Adds cleared return status, reason, type and remark to update only when the image has a
        // return status other than NO_BACK; a missing image or one never returned adds nothing.
        final ImageEntity imageEntity = imageService.selectOne(tenantId, imageId);
        if (ValidatorUtil.isEmpty(imageEntity)) {
            return;
        }
        if (ValidatorUtil.isNotEmpty(imageEntity.getReturnStatus()) && !ImageReturnStatusEnum.NO_BACK.getCode().equals(imageEntity.getReturnStatus())) {
            update.put(EntityMeta.Image.RETURN_STATUS.code(), ImageReturnStatusEnum.NO_BACK.getCode());
            update.put(EntityMeta.Image.RETURN_REASON.code(), 0);
            update.put(EntityMeta.Image.RETURN_TYPE.code(), 0);
            update.put(EntityMeta.Image.RETURN_REMARK.code(), "");
        }
    }

    //验真操作
    private void checkVerifyStatus(JSONObject orgEntity, String ticketCode, Long tenantId, Long ticketId, Integer checkStatus, boolean isUpdateType, boolean isUpdateInvoiceType) {
        // Config items of ticket_check_content are keyed by item code, keeping the first of
        // duplicate codes, and looked up by the ticket's invoice_type. A type without an item is
        // marked NOT_CHECK.
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
        Map<String, ConfigDictionaryItem> dictionaryMap = !CollectionUtils.isEmpty(dictionaryItemList) ? dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1)) : Maps.newHashMap();
        String newTicketCode = orgEntity.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        ConfigDictionaryItem dictionaryItem = dictionaryMap.get(newTicketCode);

        if (null == dictionaryItem) {
            setVerifyField(orgEntity, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
            return;
        }

        //保留数据
        if (!isUpdateType && !isUpdateInvoiceType) {
            //不验真的 不再修改验真信息
            if (ValidatorUtil.isNotEmpty(checkStatus) && CheckStatusEnum.NOT_CHECK.getCode().equals(checkStatus)) {
                return;
            }
            // Keep path, taken when neither ticket code nor invoice type changed: a stored
            // NOT_CHECK status is left as is, otherwise the configured verify fields are compared
            // between the form and the stored row.
            final JSONArray jsonArray = JSONArray.parseArray(dictionaryItem.getVerifyFields());
            if (null == jsonArray || jsonArray.size() < 0) {
                return;
            }
            Map<String, Object> entityMap = ticketService.selectByTicketCode(ticketCode, ticketId);
            if (null == entityMap) {
                return;
            }
            // A field counts as changed when the form has a value differing from the stored one,
            // or the stored value is non-empty and the form differs. Example: stored invoice_no
            // 001 with form 002, or with the field absent from the form, both count; empty on both
            // sides does not. Any change resets verification to DEFAULT; no change leaves
            // check_status absent from the saved data.
            int count = 0;
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String field = object.getString("orgField");
                if (ValidatorUtil.isNotEmpty(orgEntity.getString(field)) && !orgEntity.getString(field).equals(Objects.toString(entityMap.get(field), null))) {
                    count++;
                } else if (ValidatorUtil.isNotEmpty(entityMap.get(field)) && !entityMap.get(field).toString().equals(orgEntity.getString(field))) {
                    count++;
                }
            }

            if (count == 0) {
                return;
            }
            setVerifyField(orgEntity, CheckStatusEnum.DEFAULT.getCode(), "");
            return;
        }
        // Recompute path, taken for a changed ticket code, a changed invoice type or an add: the
        // config item must allow verification.
        if (!dictionaryItem.isCheckVerify()) {
            setVerifyField(orgEntity, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
            return;
        }
        //附加表达式
        if (ValidatorUtil.isNotEmpty(dictionaryItem.getVerifyExpression())) {
            // An optional SpEL expression from config decides eligibility; it sees the ticket JSON
            // as #obj and, for plane tickets only, the detail lines as #details. A false result
            // marks the ticket NOT_CHECK.
            ExpressionParser parser = new SpelExpressionParser();
            EvaluationContext context = new StandardEvaluationContext();
            //设置变量
            context.setVariable("obj", orgEntity);
            context.setVariable("details", getInvoiceDetailList(ticketId, ticketCode));
            //获取值
            boolean verifyExpression = parser.parseExpression(dictionaryItem.getVerifyExpression()).getValue(context, Boolean.class);
            if (!verifyExpression) {
                setVerifyField(orgEntity, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
                return;
            }
        }
        final JSONArray jsonArray = JSONArray.parseArray(dictionaryItem.getVerifyFields());
        if (null == jsonArray || jsonArray.size() < 0) {
            setVerifyField(orgEntity, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
            return;
        }
        // An eligible ticket is reset to DEFAULT with an empty remark, detaching any earlier
        // verification task and user.
        setVerifyField(orgEntity, CheckStatusEnum.DEFAULT.getCode(), "");
    }

    /**
     * Writes status and remark and blanks the verification task id, user id (as 0) and user name,
     * so no earlier verification run stays attached to the ticket.
     */
    private void setVerifyField(JSONObject orgEntity, Integer checkStatus, String remark) {
        orgEntity.put("check_status", checkStatus);
        orgEntity.put("check_remark", remark);
        orgEntity.put("check_task_id", "");
        orgEntity.put("check_user_id", 0L);
        orgEntity.put("check_user_name", "");
    }

    /**
     * Only plane tickets have detail lines for the verify expression; for other codes an empty
     * list is returned without a lookup. Each detail item is wrapped in its own JSONObject.
     */
    protected List<JSONObject> getInvoiceDetailList(Long ticketId, String ticketCode) {
        if (!EntityMeta.TicketPlane.code().equals(ticketCode)) {
            return new ArrayList<>();
        }
        return ticketDetailFacade.selectTicketDetail(ticketId, ticketCode)
                .stream().map(item -> new JSONObject(item))
                .collect(Collectors.toList());
    }

    /**
     * The sign status is set to CheckSignStatus._3 when config is missing, the invoice type has no
     * item or does not require a signature check, or the image is absent or not a PDF. Otherwise a
     * current status of _3 becomes _0, and any other status is kept.
     */
    private void checkSignStatus(JSONObject orgEntity, ImageEntity imageEntity, Long tenantId) {
        List<TicketCheckContentConfig> checkContentList = configService.selectDict(tenantId, "ticket_check_content", TicketCheckContentConfig.class);
        if (ValidatorUtil.isEmpty(checkContentList)) {
            setVerifySignField(orgEntity, CheckSignStatus._3.getCode());
            return;
        }
        Map<String, TicketCheckContentConfig> checkContentMap = checkContentList.stream()
                .collect(Collectors.toMap(TicketCheckContentConfig::getItemCode, a -> a, (k1, k2) -> k1));
        if (ValidatorUtil.isEmpty(checkContentMap)) {
            setVerifySignField(orgEntity, CheckSignStatus._3.getCode());
            return;
        }
        String invoiceType = orgEntity.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        TicketCheckContentConfig checkContentItem = checkContentMap.get(invoiceType);
        if (checkContentItem == null || !checkContentItem.isCheckSign()) {
            setVerifySignField(orgEntity, CheckSignStatus._3.getCode());
            return;
        }

        if (imageEntity == null || !FileTypeEnum.PDF.getCode().equalsIgnoreCase(imageEntity.getFileType())) {
            setVerifySignField(orgEntity, CheckSignStatus._3.getCode());
            return;
        }

        String checkSignStatus = orgEntity.getString(EntityMeta.Ticket.CHECK_SIGN_STATUS.code());
        if (CheckSignStatus._3.getCode().equals(checkSignStatus)) {
            setVerifySignField(orgEntity, CheckSignStatus._0.getCode());
        }
    }

    /**
     * Writes the sign status and blanks its remark, task id, user id (as 0) and user name.
     */
    private void setVerifySignField(JSONObject orgEntity, String checkStatus) {
        orgEntity.put(EntityMeta.Ticket.CHECK_SIGN_STATUS.code(), checkStatus);
        orgEntity.put(EntityMeta.Ticket.CHECK_SIGN_REMARK.code(), "");
        orgEntity.put(EntityMeta.Ticket.CHECK_SIGN_TASK_ID.code(), "");
        orgEntity.put(EntityMeta.Ticket.CHECK_SIGN_USER_ID.code(), 0L);
        orgEntity.put(EntityMeta.Ticket.CHECK_SIGN_USER_NAME.code(), "");
    }

    /**
     * 清除重复和复用
     *
     * @param ticketId
     * @param ticketCode
     */
    private void clearRepeatReuse(JSONObject jsonObject, Long ticketId, String ticketCode) {
        //清除相关关系
        billTicketRelationService.deleteBillTicketRelation(ticketId, ticketCode);
        //清除相关关系
        billTicketReuseService.deleteBillTicketReuse(ticketId, ticketCode);
        //删除存储数据
        jsonObject.put("is_repeat", YesOrNoEnum.NO.getCode());
        // Relations are deleted for the given ticket id and old ticket code, and the JSON is set
        // to not repeated and not reused with empty tags, so the reinserted row starts outside any
        // group.
        jsonObject.put("repeat_tag", "");

        jsonObject.put("is_reuse", YesOrNoEnum.NO.getCode());
        jsonObject.put("reuse_tag", "");
    }

    /**
     * 检测 修改过清除关系 是否有单证的重复关系清理
     *
     * @param repeatTag
     * @param reuseTag
     */
    private void checkOtherTicket(String repeatTag, String reuseTag) {
        // Runs after a save with the stored ticket's previous tags. For a non-empty repeat tag the
        // remaining members are listed; a single remaining member is detached and its flags
        // cleared, and every listed member, that one included, gets a recompute message.
        if (!StringHelp.safeIsEmpty(repeatTag)) {
            //有关系单证
            List<BillTicketRelationEntity> relationEntityList = billTicketRelationService.selectBillTicketRelation(repeatTag);
            if (!CollectionUtils.isEmpty(relationEntityList)) {
                if (relationEntityList.size() == 1) {
                    //如果只有一行 说明无效 删除复用关联 删除复用数据
                    billTicketRelationService.deleteBillTicketRelation(relationEntityList.get(0).getTicketId(), relationEntityList.get(0).getTicketCode());
                    Map<String, Object> update = Maps.newHashMap();
                    update.put("is_repeat", YesOrNoEnum.NO.getCode());
                    update.put("repeat_tag", "");
                    ticketService.updateTicketByParam(relationEntityList.get(0).getTicketId(), relationEntityList.get(0).getTicketCode(), update);
                }
                //发送重算 单证的 重复标签 算灯
                relationEntityList.forEach(r ->
                        billImageTicketService.sendTicketMq(r.getTenantId(), r.getTicketId(), r.getTicketCode(), "编辑单证保存后重算其他单证重复")
                );
            }
        }

        // The reuse group goes through the same steps with the reuse relation table and the
        // is_reuse and reuse_tag fields.
        if (!StringHelp.safeIsEmpty(reuseTag)) {
            //有关系单证
            List<BillTicketReuse> reuseEntities = billTicketReuseService.selectBillTicketReuse(reuseTag);
            if (!CollectionUtils.isEmpty(reuseEntities)) {
                if (reuseEntities.size() == 1) {
                    //如果只有一行 说明无效 删除复用关联 删除复用数据
                    billTicketReuseService.deleteBillTicketReuse(reuseEntities.get(0).getTicketId(), reuseEntities.get(0).getTicketCode());
                    Map<String, Object> update = Maps.newHashMap();
                    update.put("is_reuse", YesOrNoEnum.NO.getCode());
                    update.put("reuse_tag", "");
                    ticketService.updateTicketByParam(reuseEntities.get(0).getTicketId(), reuseEntities.get(0).getTicketCode(), update);
                }
                //发送重算 单证的 复用标签 算灯
                reuseEntities.forEach(r ->
                        billImageTicketService.sendTicketMq(r.getTenantId(), r.getTicketId(), r.getTicketCode(), "编辑单证保存后重算其他单证复用")
                );
            }
        }
    }

    /**
     * 是否需要发送验真
     * @param ticketId
     * @param ticketCode
     */
    protected void isSendVerify(Long ticketId, String ticketCode, IAuthorizedUser authorizedUser) {
    }

    /**
     * 获取企业编号
     * @param tenantId
     * @param ticketCode
     * @param jsonObject
     */
    protected void getCompanyNo(Long tenantId, String ticketCode, JSONObject jsonObject) {
        // 购方公司编号
    }

    /**
     * is_source_file starts at 0 and becomes 1 only when the image has a file and the invoice type
     * is one of the five listed codes; a null form is left untouched.
     */
    protected void processTicketSourceFile(ImageFile imageFile, JSONObject formData) {
        if (formData == null)
            return;
        formData.put(EntityMeta.Ticket.IS_SOURCE_FILE.code(), YesNo._0.getCode());

        if (imageFile == null)
            return;

        final String invoiceType = formData.getString(EntityMeta.Ticket.INVOICE_TYPE.code());

        //判断原文件 目标 xls等 单证
        if (!Arrays.asList(InvoiceType.SE.getCode(), InvoiceType.CE.getCode(), InvoiceType.CB.getCode(), InvoiceType.CT.getCode(), InvoiceType.CD.getCode()).contains(invoiceType)) {
            return;
        }

        formData.put(EntityMeta.Ticket.IS_SOURCE_FILE.code(), YesNo._1.getCode());
    }

    /**
     * 编辑保存 号码 代码 号码号码 变更 设计重新计算
     *
     * @param formData
     * @param ticketEntity
     */
    protected boolean checkRepeatTicket(Long tenantId, JSONObject formData, TicketEntity ticketEntity, Long subTicketId) {
        // If invoice number, code or sheet differ from the stored ticket, or a vehicle_sheet is
        // sent that differs from the stored sheet, the ticket's sheet relations are removed with
        // OperateEnum.DELETE. The method returns true only when the stored ticket is marked
        // repeated and a field configured in ticket_repeat_field changed; repeat, reuse and bill
        // recognition info are then recomputed.
        if (!(formData.getString("invoice_no").equals(StringHelp.safeToString(ticketEntity.getInvoiceNo())) &&
                formData.getString("invoice_code").equals(StringHelp.safeToString(ticketEntity.getInvoiceCode())) &&
                formData.getString("invoice_sheet").equals(StringHelp.safeToString(ticketEntity.getInvoiceSheet())) &&
                (formData.getString("vehicle_sheet") == null || formData.getString("vehicle_sheet").equals(StringHelp.safeToString(ticketEntity.getInvoiceSheet()))))) {
            //删除 连号
            billImageTicketService.handleTicketSheet(tenantId, Arrays.asList(ticketEntity), OperateEnum.DELETE, ticketEntity.getBillCode());
        }
        // 查询是否重复，存在重复才进行计算
        if (!YesOrNoEnum.YES.getCode().equals(ticketEntity.getIsRepeat())) return false;
        //检查数据是否一致 无改变直接结束
        Map<String, Object> sourceTicket = ticketService.selectByTicketCode(ticketEntity.getTicketCode(), subTicketId);
        if (ValidatorUtil.isEmpty(sourceTicket)) {
            return false;
        }
        // The config item is looked up by the ticket_code of the form passed in; a code without an
        // item means no recompute.
        String ticketCode = formData.getString("ticket_code");
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
        if (ValidatorUtil.isEmpty(dictionaryItemList)) {
            return false;
        }
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, Function.identity(), (k1, k2) -> k1));
        if (!dictionaryMap.containsKey(ticketCode)) {
            return false;
        }
        // The item value is a comma list of fields. Example: with invoice_no,invoice_code
        // configured, a form invoice_no differing from the stored entity's value makes isChange
        // true; fields absent from the form are ignored.
        String configField = dictionaryMap.get(ticketCode).getItemValue();
        JSONObject ticketData = JSONObject.parseObject(JSONObject.toJSONString(ticketEntity));
        boolean isChange = Arrays.stream(configField.split(",")).anyMatch(field -> formData.getString(field) != null && !formData.getString(field).equals(ticketData.getString(field)));
        if (isChange) {
            billImageTicketService.checkTicketRepeatAndReuse(tenantId, Arrays.asList(ticketEntity.getImageId()), OperateEnum.DELETE, ticketEntity.getBillCode());
            billImageTicketService.updateRecogBillInfo(tenantId, ticketEntity.getBillCode());
            return true;
        }
        return false;
    }


    /**
     * 设置单证修改标识
     *
     * @param tenantId      租户id
     * @param modifyTicket  待编辑保存的单证
     */
    public void handleTicketModifyFlag(Long tenantId, Map<String, Object> sourceTicketMap, JSONObject modifyTicket) {
        // Both inputs are needed. The stored ticket_initial_value is passed as text
        // (String.valueOf turns a missing value into the text null) to
        // TicketEditFacade.modifyFlag, whose result map is merged into the ticket JSON,
        // overwriting any keys it returns.
        if (sourceTicketMap == null || modifyTicket == null) {
            return;
        }

        String ticketInitialValue = String.valueOf(sourceTicketMap.get(EntityMeta.Ticket.TICKET_INITIAL_VALUE.code()));
        // 根据原单证和编辑的单证比较结果设置单证容错标识
        Map<String, Object> update = ticketEditFacade.modifyFlag(ticketInitialValue, modifyTicket);

        modifyTicket.putAll(update);
    }

    /**
     * 设置多票新增和修改标识
     */
    public void handleManyTicketAddFlag(BaseBillEntity billEntity, JSONObject jsonObject) {
        // Only for a bill in BEEN_RETURNED: the current JSON, null-valued keys included, is stored
        // as the ticket's initial value and the ticket is marked as added. Other bill states write
        // nothing.
        if (billEntity == null) {
            return;
        }
        if (BillDataStatusEnum.BEEN_RETURNED.getCode().equals(billEntity.getBillDataStatus())) {
            if (jsonObject == null) {
                return;
            }
            jsonObject.put(EntityMeta.Ticket.TICKET_INITIAL_VALUE.code(), JSONObject.toJSONString(jsonObject, SerializerFeature.WriteMapNullValue));
            jsonObject.put(EntityMeta.Ticket.IS_ADD.code(), YesOrNoEnum.YES.getCode());
        }
    }

    /**
     * 保存单证时这两个字段和比较字段的结果做一次比较存最终结果
     *
     * @param jsonObject 单证内容
     */
    public void resetTicketAddAndChangeFlag(JSONObject jsonObject) {
        // Used on the type-change path: is_add becomes NO and ticket_initial_value is the JSON at
        // this moment, written without the WriteMapNullValue feature. ticket_code must be present
        // because the filter below calls equals on it; setUserInfo always puts it there.
        if (jsonObject == null) {
            return;
        }

        jsonObject.put(EntityMeta.Ticket.IS_ADD.code(), YesOrNoEnum.NO.getCode());
        jsonObject.put(EntityMeta.Ticket.TICKET_INITIAL_VALUE.code(), jsonObject.toJSONString());

        Long tenantId = jsonObject.getLong(EntityMeta.Ticket.TENANT_ID.code());
        String ticketCode = jsonObject.getString(EntityMeta.Ticket.TICKET_CODE.code());

        // The compare config decides is_change: an entry with checkType 1 for this ticket code
        // sets YES, otherwise NO is written with an empty change value.
        List<TicketCompareConfig> ticketCompareConfigList = configService.selectDict(tenantId, DictEnum.TICKET_COMPARE_CONFIG.getCode(), TicketCompareConfig.class);

        if (ValidatorUtil.isEmpty(ticketCompareConfigList)) {
            jsonObject.put(EntityMeta.Ticket.IS_CHANGE.code(), YesOrNoEnum.NO.getCode());
            jsonObject.put(EntityMeta.Ticket.TICKET_CHANGE_VALUE.code(), "");
            return;
        }

        TicketCompareConfig ticketCompareConfig = ticketCompareConfigList.stream()
                .filter(item -> "1".equals(item.getCheckType()) && ticketCode.equals(item.getEntityCode()))
                .findFirst().orElse(null);

        if (ticketCompareConfig == null) {
            jsonObject.put(EntityMeta.Ticket.IS_CHANGE.code(), YesOrNoEnum.NO.getCode());
            jsonObject.put(EntityMeta.Ticket.TICKET_CHANGE_VALUE.code(), "");
            return;
        }

        jsonObject.put(EntityMeta.Ticket.IS_CHANGE.code(), YesOrNoEnum.YES.getCode());

        // TODO：根据 ticketEdit(Before/After)，获取差异值封装进去
        jsonObject.put(EntityMeta.Ticket.TICKET_CHANGE_VALUE.code(), JSONObject.toJSONString(Arrays.asList(EntityMeta.Ticket.TICKET_CODE.code())));
    }

    /**
     * Codes other than the invoice code are mapped to an invoice type through
     * InvoiceTypeEnum.fromTicketCode and written into invoice_type; invoice tickets and unmapped
     * codes keep the form's value.
     */
    public void handleInvoiceType(SaveTicketDataRequest request, JSONObject jsonObject) {
        if (EntityMeta.TicketInvoice.code().equals(request.getTicketCode())) {
            return;
        }

        //根据ticketCode不处理
        InvoiceTypeEnum invoiceTypeEnum = InvoiceTypeEnum.fromTicketCode(request.getTicketCode());
        if (null == invoiceTypeEnum) {
            return;
        }
        jsonObject.put(EntityMeta.Ticket.INVOICE_TYPE.code(), invoiceTypeEnum.getCode());
    }

    /**
     * 单证编辑触发
     * @param tenantId
     * @param newInvoiceNo
     * @param ticketEntity
     */
    public void checkTicketConsecutiveNumber(Long tenantId, String newInvoiceNo, TicketEntity ticketEntity, boolean isUpdateType) {
        // The check is dispatched by tenant id to the object returned for
        // DefaultBillImageTicketServiceImpl and receives the stored ticket converted to JSON; the
        // new invoice number appears only in the log line.
        logger.info("单证编辑保存触发连号，原发票号码：{}，新发票号码：{}", ticketEntity.getInvoiceNo(), newInvoiceNo);
        beanDispatcher.dispatch(tenantId, DefaultBillImageTicketServiceImpl.class)
                .checkConsecutiveNumber(tenantId, BeanUtils.convertJSON(ticketEntity));
    }

    /**
     * Returns an empty string, which process reads as no objection; any non-empty result becomes
     * the failure message.
     */
    public String checkSaveCmdBefore(TicketEntity ticketEntity){
        return "";
    }

    /**
     * For attachment tickets only: invoice identity, parties and amounts are blanked or zeroed,
     * invoice status becomes InvoiceStatus._1, an invoice date of 0 becomes EmptyValue.emptyValue,
     * and check status and remark are removed, so attachments carry no invoice data.
     */
    public void removeField(String ticketCode, JSONObject jsonObject){
        if (!EntityMeta.TicketAttachment.code().equals(ticketCode)) return;
        jsonObject.put(EntityMeta.Ticket.INVOICE_CODE.code(), "");
        jsonObject.put(EntityMeta.Ticket.INVOICE_NO.code(), "");
        jsonObject.put(EntityMeta.Ticket.PURCHASER_TAX_NO.code(), "");
        jsonObject.put(EntityMeta.Ticket.PURCHASER_NAME.code(), "");
        jsonObject.put(EntityMeta.Ticket.SELLER_TAX_NO.code(), "");
        jsonObject.put(EntityMeta.Ticket.SELLER_NAME.code(), "");
        jsonObject.put(EntityMeta.Ticket.AMOUNT_WITH_TAX.code(), 0);
        jsonObject.put(EntityMeta.Ticket.AMOUNT_WITHOUT_TAX.code(), 0);
        jsonObject.put(EntityMeta.Ticket.TAX_AMOUNT.code(), 0);
        jsonObject.put(EntityMeta.Ticket.INVOICE_STATUS.code(), InvoiceStatus._1.getCode());
        if ("0".equals(jsonObject.getString(EntityMeta.Ticket.INVOICE_DATE.code()))){
            jsonObject.put(EntityMeta.Ticket.INVOICE_DATE.code(), EmptyValue.emptyValue);
        }
        jsonObject.remove(EntityMeta.Ticket.CHECK_STATUS.code());
        jsonObject.remove(EntityMeta.Ticket.CHECK_REMARK.code());
    }

    /**
     * Plane tickets carry their total in a separate field; it is copied to amount_with_tax so
     * later amount logic reads it. A missing total writes null.
     */
    private void amountWithTax(String ticketCode, JSONObject jsonObject){
        if (!EntityMeta.TicketPlane.code().equals(ticketCode)) return;
        //适应平板格式
        final BigDecimal total = jsonObject.getBigDecimal(EntityMeta.TicketPlane.TOTAL.code());
        jsonObject.put(EntityMeta.Ticket.AMOUNT_WITH_TAX.code(), total);
    }

    //更新 org相关
    private void checkOrgId(Long tenantId, String oldPurchaserTaxNo, JSONObject jsonObject) {
        // Copies area.orgId, area.orgCode and area.orgName into the area fields when present.
        // Without a purchaser tax number the org fields become 0 and empty text. With one, the org
        // is looked up through ImageOrgUtils when no org_id is set or the number differs from the
        // stored one; an unchanged number with an org_id keeps it.
        if (null == jsonObject) {
            return;
        }
        if (ValidatorUtil.isNotEmpty(jsonObject.get("area.orgId"))) {
            jsonObject.put(EntityMeta.Ticket.AREA_ID.code(), jsonObject.get("area.orgId"));
        }
        if (ValidatorUtil.isNotEmpty(jsonObject.get("area.orgCode"))) {
            jsonObject.put(EntityMeta.Ticket.AREA_CODE.code(), jsonObject.get("area.orgCode"));
        }
        if (ValidatorUtil.isNotEmpty(jsonObject.get("area.orgName"))) {
            jsonObject.put(EntityMeta.Ticket.AREA_NAME.code(), jsonObject.get("area.orgName"));
        }

        String newTaxNo = jsonObject.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
        if (ValidatorUtil.isEmpty(newTaxNo)) {
            jsonObject.put("org_id", 0L);
            jsonObject.put("org_code", "");
            jsonObject.put("org_name", "");
            return;
        }

        if (ValidatorUtil.isEmpty(jsonObject.getLong(EntityMeta.Ticket.ORG_ID.code()))) {
            imageOrgUtils.getOrgId(tenantId, jsonObject, newTaxNo);
        } else {
            if (newTaxNo.equals(oldPurchaserTaxNo)) {
                return;
            }
            imageOrgUtils.getOrgId(tenantId, jsonObject, newTaxNo);
        }
    }

    /**
     * Has no effect here; as a protected method it runs after checkOrgId on the edit path, before
     * the ticket is written.
     */
    protected void checkAmount(JSONObject jsonObject){
    }
}
