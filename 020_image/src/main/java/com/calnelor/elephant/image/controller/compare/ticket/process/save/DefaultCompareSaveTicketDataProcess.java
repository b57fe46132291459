/*
 * Saves one ticket record against an image, either editing an existing ticket (operateType 0) or
 * adding a new one (operateType 1). check validates the request first; process then merges the
 * form data with user, label, invoice-type and verification fields into one JSON map and writes
 * it. An edit that keeps the ticket code updates the row in place; an edit that changes the code
 * deletes the old row and inserts a new one inside one transaction. After any successful write,
 * later steps run in a fixed order: verification hooks, image level and return status,
 * repeat/reuse recalculation, warning refresh, and an optional queue message.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.NameUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.SaveTicketDataRequest;
import com.calnelor.elephant.image.core.business.enums.InvoiceTypeEnum;
import com.calnelor.elephant.image.core.domain.common.TicketSupport;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketReuseService;
import com.calnelor.elephant.image.core.expand.DroolsService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.facade.application.compare.ticket.CompareTicketDetailFacade;
import com.calnelor.elephant.image.core.facade.application.edit.TicketEditFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BillTicketReuse;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.imagesaas.metadata.EntityMeta.CompareTicket;
import com.calnelor.imagesaas.metadata.EntityMeta.CompareTicketAttachment;
import com.calnelor.imagesaas.metadata.EntityMeta.CompareTicketMany;
import com.calnelor.imagesaas.metadata.EntityMeta.CompareTicketPlane;
import com.calnelor.imagesaas.metadata.EntityMeta.Image;
import com.calnelor.imagesaas.metadata.EntityMeta.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta.TicketPlane;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
 * Request handler for saving ticket data; check runs the field rules and process does the save,
 * returning true on success or a failed response with a message. isSendVerify and getCompanyNo are
 * protected with empty bodies, leaving them as points a subclass can override.
 */
@Dispatch(isDefault = true)
@Service
public class DefaultCompareSaveTicketDataProcess extends AbstractProcess<SaveTicketDataRequest, Boolean> {

    @Autowired
    private CompareTicketService ticketService;

    @Autowired
    private CompareBaseBillService baseBillService;

    @Autowired
    private CompareImageService imageService;

    @Autowired
    private ConfigDictionaryService configDictionaryService;

    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    @Autowired
    private DroolsService droolsService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Autowired
    private BillTicketRelationService billTicketRelationService;

    @Autowired
    private BillTicketReuseService billTicketReuseService;

    @Autowired
    private TicketSupport ticketSupport;

    @Autowired
    private TicketEditFacade ticketEditFacade;

    @Autowired
    private CompareTicketDetailFacade compareTicketDetailFacade;

    @Autowired
    private ImageFileService imageFileService;

    @Autowired
    private TicketFacade ticketFacade;

    /**
     * Used only to run the delete-and-insert of a code change as one transactional unit.
     */
    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Rules: operateType is required and must be 0 (edit) or 1 (add); an edit needs both parent
     * and sub ticket IDs, an add needs the image ID, and ticketCode is required in every case. The
     * superclass check runs before these rules.
     */
    @Override
    protected void check(SaveTicketDataRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getOperateType())) {
            throw new ValidationException("操作类型【operateType】不能为空");
        }
        // Any value other than 0 or 1 is rejected here, so the two branches in process cover every
        // request that passes.
        if (!Constants.NUMBER_ZERO.equals(request.getOperateType())
                && !Constants.NUMBER_ONE.equals(request.getOperateType())) {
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
        if (Constants.NUMBER_ONE.equals(request.getOperateType())) {
            if (ValidatorUtil.isEmpty(request.getImageId())) {
                throw new ValidationException("影像ID【imageId】不能为空");
            }
        }
        if (ValidatorUtil.isEmpty(request.getTicketCode())) {
            throw new ValidationException("单证code【ticketCode】不能为空");
        }
    }

    /**
     * Returns ok only when at least one record was written (count > 0). Exceptions in the
     * parse-and-write part are turned into a failed response, but the follow-up steps after the
     * try block run outside it, so their exceptions propagate to the caller.
     */
    @Override
    protected CommonResponse<Boolean> process(SaveTicketDataRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // A missing user context aborts before anything is read or written.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // count stays 0 unless an update or insert succeeds, which selects the final "无记录保存成功"
        // failure. preTicketId and subTicketId start as the request IDs and are replaced by the
        // new ID whenever a row is inserted.
        int count = 0;
        Long preTicketId = request.getParTicketId();
        Long subTicketId = request.getSubTicketId();
        Long imageId = null;
        boolean isUpdateType = false;
        boolean isUpdateInvoiceType = false;
        // These stay empty on the add path, so the later checkOtherTicket call and code-change
        // handling do nothing for a new ticket.
        String origTicketCode = "";
        String repeatTag = "";
        String reuseTag = "";
        String oldInvoiceType = "";

        try {
            JSONObject jsonObject = new JSONObject();
            // Blank form data leaves an empty object, so the saved fields then come only from
            // setUserInfo.
            if (!StringHelp.safeIsEmpty(request.getFormData())) {
                jsonObject = JSONObject.parseObject(request.getFormData());
            }
            jsonObject = setUserInfo(authorizedUser, request, jsonObject);
            //影像数据存在性检查
            ImageEntity imageEntity = imageService.selectOne(authorizedUser.getTenantId(), jsonObject.getLong(Ticket.IMAGE_ID.code()));

            // The image ID is read from the merged JSON: on add setUserInfo copies it from the
            // request, while on edit it comes only from the form data.
            if (null == imageEntity) {
                return CommonResponse.failed("影像数据不存在.");
            }

            // The file is loaded only for a positive file ID; a null file later leaves
            // is_source_file at 0 in processTicketSourceFile.
            ImageFile imageFile = imageEntity.getFileId() != null &&imageEntity.getFileId() >0 ? imageFileService.selectOne(imageEntity.getFileId()):null;

            if (Constants.NUMBER_ZERO.equals(request.getOperateType())) {//修改单证
                //查询原单证数据
                TicketEntity ticketEntity = ticketService.selectBaseTicketById(request.getParTicketId());
                // The parent ticket ID identifies the stored ticket being edited; without it there
                // is nothing to compare or update.
                if (null == ticketEntity) {
                    return CommonResponse.failed("没有找到原单证数据.");
                }

                //防止过程中验真状态变更
                if (ValidatorUtil.isNotEmpty(jsonObject.getInteger(Ticket.CHECK_STATUS.code())) && !Objects.equals(ticketEntity.getCheckStatus(),jsonObject.getInteger(Ticket.CHECK_STATUS.code()))){
                    // Rejects the edit only when the form sends a check status that no longer
                    // matches the stored one, meaning verification changed the ticket while it was
                    // being edited.
                    return CommonResponse.failed("验真状态已更新，请重试.");
                }

                //获取修改前数据结构基础Map
                Map<String, Object> sourceTicketMap = ticketService.selectByTicketCode(ticketEntity.getTicketCode(), subTicketId);
                // If the stored row is not found, oldInvoiceType stays empty; if found but lacking
                // invoice_type, String.valueOf yields the text "null".
                if(ValidatorUtil.isNotEmpty(sourceTicketMap)) {
                    oldInvoiceType = String.valueOf(sourceTicketMap.get("invoice_type"));
                }
                //修改前后的invoiceType不一致时，执行验真逻辑
                if(!oldInvoiceType.equals(JSONObject.parseObject(request.getFormData()).getString("invoice_type"))){
                    // The comparison uses the raw form value, not the invoice type
                    // handleInvoiceType may already have written into jsonObject; a difference
                    // forces checkVerifyStatus down its full re-evaluation path.
                    isUpdateInvoiceType = true;
                }

                //校验修改后数据重复性
                if(YesOrNoEnum.NO.getCode().equals(ticketEntity.getIsPublic())) {
                    // Only non-public tickets are checked for duplicates; the check object is the
                    // stored entity overlaid with the form fields, so unchanged fields still take
                    // part in the duplicate test.
                    JSONObject checkJson = new JSONObject();
                    checkJson.putAll(BeanUtils.convertJSON(ticketEntity));
                    if (!StringHelp.safeIsEmpty(request.getFormData())) {
                        checkJson.putAll(JSONObject.parseObject(request.getFormData()));
                    }
                    String repeatInfo = billImageTicketService.checkTicketRepeat(ticketEntity.getTicketCode(), ticketEntity,checkJson, authorizedUser.getTenantId());
                    if (ValidatorUtil.isNotEmpty(repeatInfo)) {
                        return CommonResponse.failed(repeatInfo);
                    }
                }

                // A many-ticket record cannot change its code while its image holds more than one
                // ticket; see checkManyUpdate.
                if(checkManyUpdate(ticketEntity,request.getTicketCode())){
                    return CommonResponse.failed("多票包含其他影像数据，不允许修改类型.");
                }
                //单证code不一致，需要删除原单证，插入新单证
                if (!request.getTicketCode().equals(ticketEntity.getTicketCode())) {
                    // A different ticket code means the record moves to another ticket type, which
                    // is handled later as delete plus insert rather than update.
                    isUpdateType = true;
                    origTicketCode = ticketEntity.getTicketCode();
                    //除附件类型清空原关联id
                    if (!Stream.of(EntityMeta.CompareTicketAttachment.code(),EntityMeta.CompareTicketSalesList.code()).anyMatch(code-> code.equals(request.getTicketCode()))) {
                        // For every new code except attachment and sales list, the link field
                        // ticketOTMTicket.id is reset to 0 so the new record does not keep the old
                        // parent link.
                        jsonObject.put("ticketOTMTicket.id", 0L);
                    }
                }
                //防止前端参数影响
                jsonObject.remove("check_status");
                //检查验真状态
                checkVerifyStatus(jsonObject, request.getTicketCode(), authorizedUser.getTenantId(), subTicketId, ticketEntity.getCheckStatus(),isUpdateType,isUpdateInvoiceType);

                //处理源文件字段
                processTicketSourceFile(imageFile, jsonObject);

                // Same ticket code: the existing row is updated in place and repeat/reuse
                // relations are recalculated.
                if (!isUpdateType) {
                    //跟原记录相同，修改记录，重算重复、复用
                    try {
                        // Parses the raw form again; any exception while recalculating relations
                        // is logged and ignored, so the update below still runs.
                        JSONObject formData = JSONObject.parseObject(request.getFormData());
                        checkRepeatTicket(authorizedUser.getTenantId(), formData, ticketEntity,subTicketId);
                    } catch (Exception e) {
                        logger.info("编辑后计算关系异常");
                    }
                    // 处理修改标识flag
                    handleTicketModifyFlag(authorizedUser.getTenantId(), sourceTicketMap, jsonObject);
                    //防止关联字段影响
                    jsonObject.remove("is_repeat");
                    jsonObject.remove("repeat_tag");
                    jsonObject.remove("is_exception");
                    jsonObject.remove("exception_status");
                    jsonObject.remove("exception_info");
                    jsonObject.remove("warning_info");

                    // Updates the sub ticket under its stored code; the fields removed just above
                    // are left out so the update does not overwrite repeat and exception state.
                    // The return value becomes count.
                    count = ticketService.updateTicketByParam(request.getSubTicketId(), ticketEntity.getTicketCode(), jsonObject);

                } else {

                    //处理重复、复用的业务
                    Long createTime =jsonObject.getLong("create_time");
                    // On an edit, create_time is not set by setUserInfo, so it comes from the form
                    // data and is kept aside to restore on the replacement row. ticketJson is a
                    // final alias so the lambda can use it.
                    final JSONObject ticketJson = jsonObject;
                    //删除原单证与新增单证在同一事务中，新增失败（返回空或异常）时原单证及其关系一并恢复
                    Long id = entityService.transactionalExecute(() -> {
                        // Deletes the parent ticket under the CompareTicket code; zero deleted
                        // rows throws, which aborts the transaction before the insert.
                        int num = ticketService.deleteTicketByCode(CompareTicket.code(), request.getParTicketId());
                        if (num == 0) {
                            throw new ValidationException("原单证删除失败，请重新操作.");
                        }
                        //修改后对应票据去除重复 复用标识
                        clearRepeatReuse(ticketJson, request.getSubTicketId(), ticketEntity.getTicketCode());
                        resetTicketAddAndChangeFlag(ticketJson);
                        // The old ID is dropped so the insert creates a fresh record instead of
                        // reusing the deleted one.
                        ticketJson.remove("id");

                        Long newId = ticketService.insertInheritTicketByCode(request.getTicketCode(), ticketJson);
                        if (null == newId) {
                            throw new ValidationException("单证保存失败，请检查.");
                        }
                        return newId;
                    }).get();

                    // Both IDs now point at the replacement record, which is what the
                    // verification, image and queue steps below use.
                    preTicketId = id;
                    subTicketId = id;
                    count = id > 0 ? 1 : 0;

                    if(count > 0){
                        // Copies the old create time onto both create_time and scan_time of the
                        // new row, so the replacement keeps the original timestamps instead of the
                        // insert time.
                        Map<String,Object> updateMap = Maps.newHashMap();
                        updateMap.put("create_time",createTime);
                        updateMap.put("scan_time",createTime);
                        ticketService.updateTicketByParam(preTicketId, CompareTicket.code(), updateMap);
                    }
                }
                // The image ID comes from the stored ticket, not the request, because an edit
                // request need not carry it.
                imageId = ticketEntity.getImageId();

                //更新影像表
                Map<String,Object> extValue = jsonObject.entrySet().stream().filter(entry ->entry.getKey().startsWith("ext") && entry.getValue()!=null).collect(Collectors.toMap(entry->entry.getKey(),entry->entry.getValue()));

                // Only keys starting with "ext" and having non-null values reach the image; for
                // example {ext1:"A", ext2:null, invoice_no:"9"} yields {ext1:"A"}. The null filter
                // also matters because Collectors.toMap throws on null values.
                if (ValidatorUtil.isNotEmpty(extValue)) {
                    imageService.updateByParam(imageId, new JSONObject(extValue));
                }
                // Tags are read from the ticket as it was before the save, so checkOtherTicket can
                // recalculate the tickets that were grouped with it.
                repeatTag = ticketEntity.getRepeatTag();
                reuseTag = ticketEntity.getReuseTag();
            }
            if (Constants.NUMBER_ONE.equals(request.getOperateType())) {//新增

                // A new ticket inherits the public flag and batch number of its image.
                jsonObject.put("is_public", imageEntity.getIsPublic());
                jsonObject.put("batch_no", imageEntity.getBatchNo());
                //补充关系
                if (null != request.getBillCode()) {
                    // When a bill code is given, the bill must exist; its code, source system and
                    // ID are written into the ticket and the ticket is marked hooked with the
                    // current time.
                    BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());
                    if (null == billEntity) {
                        return CommonResponse.failed("新增单据数据不存在，无法挂接.");
                    }
                    jsonObject.put("bill_code", billEntity.getBillCode());
                    jsonObject.put("is_hooked", YesOrNoEnum.YES.getCode());
                    jsonObject.put(Ticket.HOOK_TIME.code(), System.currentTimeMillis());
                    jsonObject.put(Ticket.BILL_SYSTEM_SOURCE.code(), billEntity.getSystemOrig());
                    jsonObject.put(Ticket.BILL_O_T_M_TICKET_ID.code(), billEntity.getId());
                    //多票新增情况（已退回状态单据）
                    handleManyTicketAddFlag(billEntity, jsonObject);
                }

                // An add is always treated as a type change with no prior row, so the dictionary
                // rule and expression alone decide the verification status.
                checkVerifyStatus(jsonObject, request.getTicketCode(), authorizedUser.getTenantId(), null, null,true,isUpdateInvoiceType);

                jsonObject.remove("id");

                //应用映射，组装数据
                Long id = ticketService.insertInheritTicketByCode(request.getTicketCode(), jsonObject);
                // A null ID means the insert failed and nothing else runs; a non-null ID is used
                // for both ticket IDs below.
                if (null == id) {
                    return CommonResponse.failed("单证保存失败，请检查.");
                }
                preTicketId = id;
                subTicketId = id;
                count = id > 0 ? 1 : 0;
                // For an add, the image ID comes from the request, which check requires.
                imageId = request.getImageId();
            }
        } catch (Exception e) {
            // The exception message is appended to the failure text returned to the caller.
            return CommonResponse.failed("保存异常："+e.getMessage());
        }
        if (count > 0) {

            //验真队列信息发送
            Map<String, Object> entityMap = ticketService.selectByTicketCode(request.getTicketCode(), subTicketId);
            // Reloads the saved row by its final code and ID, so pdfVerify sees what was actually
            // stored, including a replacement record.
            ticketFacade.pdfVerify(entityMap);
            isSendVerify(subTicketId, request.getTicketCode(), authorizedUser);
            //处理影像level信息以及重算是否重复、是否复用
            updateCheckBillImage(authorizedUser.getTenantId(), request.getBillCode(), imageId, request.getTicketCode(), origTicketCode, isUpdateType, preTicketId);

            //处理原重复、复用其他单证
            checkOtherTicket(repeatTag, reuseTag);

            // Image warning refresh needs an image; on both paths imageId is normally set, but the
            // null guard skips it otherwise.
            if (imageId != null) {
                //处理多票异常告警信息
                billImageTicketService.updateManyExceWarnData(imageId);
                //影像维度的告警信息
                billImageTicketService.updateImageExceWarnData(authorizedUser.getTenantId(), imageId);
            }

            //更新关联单据识别信息
            billImageTicketService.updateRecogBillInfo(authorizedUser.getTenantId(), request.getBillCode());
            //成功编辑单证后，在无关联单据时，发流程异常判断队列信息
            if (StringHelp.safeIsEmpty(request.getBillCode())) {
                //发送消息队列
                Map<String, Object> paramMap = Maps.newHashMap();
                //原单据信息
                paramMap.put("ticketId", subTicketId);
                // The message carries the saved ticket's ID and code plus a fixed source label;
                // the tenant code goes in a header.
                paramMap.put("ticketCode", request.getTicketCode());
                paramMap.put("source", "编辑单证保存后重算单证");
                Map<String, Object> headers = new HashMap<>();
                headers.put("tenantCode",authorizedUser.getTenantCode());
                // Sent only when no bill code was given, to the direct-exchange queue named here.
                rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueueCompare",paramMap,headers);
            }
            return CommonResponse.ok("保存成功",true);
        } else {
            // Reached when the update touched no rows or the insert returned a non-positive ID.
            return CommonResponse.failed("无记录保存成功");
        }
    }

    /**
     * Returns true only when a many-ticket record is being moved to another code and its image has
     * more than one ticket; one or zero tickets on the image allow the change.
     */
    private boolean checkManyUpdate(TicketEntity entity, String updateTicketCode) {
        if(CompareTicketMany.code().equals(entity.getTicketCode()) && !CompareTicketMany.code().equals(updateTicketCode)){
            List<TicketEntity> entityList = ticketService.selectBaseTicketByImageID(entity.getImageId());
            if(!CollectionUtils.isEmpty(entityList) && entityList.size() > 1){
                return true;
            }
        }
        return false;
    }

    /**
     * Writes audit fields by operation type, then labels, then the overridable company hook,
     * invoice type, attachment clearing and amount relocation. The order matters: the final QC/QS
     * check reads the invoice type that handleInvoiceType may just have set.
     */
    private JSONObject setUserInfo(IAuthorizedUser authorizedUser, SaveTicketDataRequest request, JSONObject jsonObject) {

        jsonObject.put("ticket_code", request.getTicketCode());
        if (Constants.NUMBER_ZERO.equals(request.getOperateType())) {
            jsonObject.put("update_time", System.currentTimeMillis());
            jsonObject.put("update_user_id", authorizedUser.getId());
            jsonObject.put("update_user_name", authorizedUser.getUsername());
        } else {
            // One timestamp is used for both create and scan time so the two match exactly on a
            // new ticket.
            long ccurrentTime = System.currentTimeMillis();
            jsonObject.put("create_time", ccurrentTime);
            jsonObject.put("create_user_id", authorizedUser.getId());
            jsonObject.put("create_user_name", authorizedUser.getUsername());
            jsonObject.put("scan_user_id", authorizedUser.getId());
            jsonObject.put("scan_user_name", authorizedUser.getUsername());
            jsonObject.put("scan_time", ccurrentTime);
            jsonObject.put("tenant_id", authorizedUser.getTenantId());
            jsonObject.put("image_id", request.getImageId());
            //粘贴的单证 x、y、w、h替换原始值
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
        //票据标签
        if (ValidatorUtil.isNotEmpty(request.getLabelIdList())){
            // Label IDs are joined with commas, e.g. [3, 7] becomes "3,7".
            jsonObject.put("systemLabel.id",request.getLabelIdList().stream().map(r-> r.toString()).collect(Collectors.joining(",")));
        } else {
            // An empty string is written when no labels are sent, so an edit without labels clears
            // existing ones.
            jsonObject.put("systemLabel.id","");
        }

        // 公司主体
        getCompanyNo(authorizedUser.getTenantId(), request.getTicketCode(), jsonObject);
        // 根据单证code设置发票类型
        handleInvoiceType(request, jsonObject);
        // 剔除附件类型的基础属性
        removeField(request.getTicketCode(), jsonObject);
        // 含税金额的取值重定位
        amountWithTax(request.getTicketCode(), jsonObject);

        String invoiceType = jsonObject.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        // For these two invoice types the invoice code is replaced with a fixed text value.
        if(Arrays.asList(InvoiceType.QC.getCode(), InvoiceType.QS.getCode()).contains(invoiceType)){
            jsonObject.put(EntityMeta.Ticket.INVOICE_CODE.code(), "全电发票");
        }
        return jsonObject;
    }

    /**
     * 功能描述: 处理影像level等信息
     *
     */
    private void updateCheckBillImage(Long tenantId, String billCode, Long imageId, String ticketCode,
                                      String origTicketCode, boolean isUpdateType, Long preTicketId) {

        // Without an image nothing runs, including the repeat/reuse recalculation in the branches
        // below.
        if (null == imageId) {
            return;
        }
        JSONObject update = new JSONObject();
        // ticketSupport fills update with image type changes and returns whether the image level
        // changed.
        boolean isLevel = ticketSupport.updateImageTypeWhenAttach(update, isUpdateType, ticketCode, origTicketCode);

        //回传状态 ---》未回传
        checkImageModify(tenantId, imageId, update);

        // The update map is turned into an ImageEntity by serializing it to JSON text and parsing
        // it back.
        if (update.size() > 0) {
            update.put("id", imageId);
            boolean success = imageService.updateImageSelective(
                    JSONObject.parseObject(update.toString(), ImageEntity.class));
            // Levels for the bill are reset only if the image update succeeded, the level changed
            // and a bill code is present; every other case recalculates repeat/reuse for the saved
            // ticket with the HOOK operation.
            if (success && isLevel && !StringHelp.safeIsEmpty(billCode)) {//级别发生变化，重新计算单据对应影像level
                billImageTicketService.resetLevel(tenantId, billCode);
            } else {
                //影像变动后，影像onlyShow、是否重复、是否复用都需要重新计算
                billImageTicketService.checkTicketRepeatAndReuse(tenantId, preTicketId, OperateEnum.HOOK, billCode);
            }
        } else {
            //影像变动后，影像onlyShow、是否重复、是否复用都需要重新计算
            billImageTicketService.checkTicketRepeatAndReuse(tenantId, preTicketId, OperateEnum.HOOK, billCode);
        }

    }

    /**
     * 功能描述: 影像状态调整为未回传
     *
     */
    public void checkImageModify(Long tenantId, Long imageId, JSONObject update) {

        // Adds fields to the caller's update map instead of writing them itself; a missing image
        // adds nothing.
        ImageEntity imageEntity = imageService.selectOne(tenantId, imageId);
        if (ValidatorUtil.isEmpty(imageEntity)) {
            return;
        }
        // Any non-empty return status other than NO_BACK is reset to NO_BACK, with reason and type
        // 0 and an empty remark; an empty status is left alone.
        if (ValidatorUtil.isNotEmpty(imageEntity.getReturnStatus())
                && !ImageReturnStatusEnum.NO_BACK.getCode().equals(imageEntity.getReturnStatus())) {
            update.put(Image.RETURN_STATUS.code(), ImageReturnStatusEnum.NO_BACK.getCode());
            update.put(Image.RETURN_REASON.code(), 0);
            update.put(Image.RETURN_TYPE.code(), 0);
            update.put(Image.RETURN_REMARK.code(), "");
        }
    }

    /**
     * 功能描述: 单证验真判断
     *
     */
    private void checkVerifyStatus(JSONObject orgEntity, String ticketCode, Long tenantId,
                                   Long ticketId, Integer checkStatus, boolean isUpdateType, boolean isUpdateInvoiceType) {
        //待验真为当前默认，未验真、验真失败：修改项是否包含验真字段，如包含，则允许再次验真
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
        //发票字典
        Map<String, ConfigDictionaryItem> dictionaryMap = !CollectionUtils.isEmpty(dictionaryItemList)?
                dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1)):Maps.newHashMap();
        // Despite its name this holds the invoice type, which is the key into the dictionary;
        // duplicate item codes keep the first item.
        String newTicketCode = orgEntity.getString(Ticket.INVOICE_TYPE.code());
        ConfigDictionaryItem dictionaryItem = dictionaryMap.get(newTicketCode);
        // An invoice type with no dictionary entry is always set to NOT_CHECK, on both paths.
        if(null == dictionaryItem){//没有验真规则，重置状态：不支持验真
            setVerifyField(orgEntity, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
            return;
        }
        //修改时单证code与invoiceType均未变化
        if(!isUpdateType && !isUpdateInvoiceType){
            //不支持验真的保持不变；其余判断是否涉及验真字段修改，如果是，则允许再次验真
            if(ValidatorUtil.isNotEmpty(checkStatus) && CheckStatusEnum.NOT_CHECK.getCode().equals(checkStatus)){
                // Same code and invoice type: a ticket already NOT_CHECK stays so.
                return;
            }
            //待验真
            JSONArray jsonArray = JSONArray.parseArray(dictionaryItem.getVerifyFields());
            // The field list comes from the dictionary item as a JSON array of objects each naming
            // an orgField.
            if(null == jsonArray || jsonArray.size() < 0){
                return;
            }
            //获取修改前数据字段
            Map<String, Object> entityMap = ticketService.selectByTicketCode(ticketCode, ticketId);
            // Loads the stored values to compare against the new ones; ticketId here is the sub
            // ticket ID passed by process.
            if(null == entityMap){
                return;
            }
            // Counts verify fields whose value changed. Example with orgField invoice_no: new
            // "123" vs stored "124" counts; new blank vs stored "124" counts through the second
            // branch; both blank does not count.
            int count = 0;
            for(int i=0; i < jsonArray.size(); i++){
                JSONObject object = jsonArray.getJSONObject(i);
                String field = object.getString("orgField");
                if(ValidatorUtil.isNotEmpty(orgEntity.getString(field)) && !orgEntity.getString(field).equals(Objects.toString(entityMap.get(field), null))){
                    count += 1;
                }else if(ValidatorUtil.isNotEmpty(entityMap.get(field)) && !entityMap.get(field).toString().equals(orgEntity.getString(field))){
                    count += 1;
                }
            }

            // No verify field changed, so nothing is written; since process removed check_status
            // from the JSON, the stored status stays unchanged.
            if(count == 0){
                return;
            }
            //代验真
            setVerifyField(orgEntity, CheckStatusEnum.DEFAULT.getCode(), "");
        }else{
            //是否支持验真
            if(!dictionaryItem.isCheckVerify()) {//不支持验真，重置状态：不支持验真
                // On the type-change path, an item whose isCheckVerify is false always sets
                // NOT_CHECK.
                setVerifyField(orgEntity, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
                return;
            }
            //验真表达式校验
            if(ValidatorUtil.isNotEmpty(dictionaryItem.getVerifyExpression())){
                //obj为表达式可以使用的自定义参数，在表达式中使用#obj.xxx取得
                ExpressionParser parser = new SpelExpressionParser();
                // The SpEL expression sees the merged ticket JSON as #obj and the detail rows as
                // #details; a false result sets NOT_CHECK.
                EvaluationContext context = new StandardEvaluationContext();
                context.setVariable("obj", orgEntity);
                context.setVariable("details",getInvoiceDetailList(ticketId,ticketCode));
                // The expression must evaluate to a Boolean; its text comes from tenant
                // configuration.
                boolean verifyExpression = parser.parseExpression(dictionaryItem.getVerifyExpression()).getValue(context,Boolean.class);
                if(!verifyExpression){
                    setVerifyField(orgEntity, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
                    return;
                }

            }
            //待验真
            JSONArray jsonArray = JSONArray.parseArray(dictionaryItem.getVerifyFields());
            // A missing field list sets NOT_CHECK; otherwise the ticket is set to DEFAULT (pending
            // verification).
            if(null == jsonArray || jsonArray.size() < 0){
                setVerifyField(orgEntity, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
                return;
            }
            //代验真
            setVerifyField(orgEntity, CheckStatusEnum.DEFAULT.getCode(), "");
        }
    }

    /**
     * 功能描述: 验真字段设置
     *
     */
    private void setVerifyField(JSONObject orgEntity, Integer checkStatus, String remark) {
        // Besides status and remark, the task ID and checker are cleared so any earlier
        // verification run is no longer attached.
        orgEntity.put("check_status", checkStatus);
        orgEntity.put("check_remark", remark);
        orgEntity.put("check_task_id", "");
        orgEntity.put("check_user_id", 0L);
        orgEntity.put("check_user_name", "");

    }

    /**
     * Only TicketPlane codes load details; every other code gives an empty list, so expressions
     * see #details as empty.
     */
    protected List<JSONObject> getInvoiceDetailList(Long ticketId, String ticketCode){
        //明细数据获取
        if (!TicketPlane.code().equals(ticketCode)) {
            return  new ArrayList<>();
        }
        return compareTicketDetailFacade.selectTicketDetail(ticketId, ticketCode).stream().map(item -> new JSONObject(item)).collect(Collectors.toList());
    }

    /**
     * 功能描述: 修改后对应票据去除重复 复用标识
     *
     */
    private void clearRepeatReuse(JSONObject jsonObject, Long ticketId, String ticketCode) {

        // Deletes the repeat and reuse rows of the old ticket and clears the matching flags in the
        // JSON about to be inserted; called inside the transaction, so a failed insert restores
        // them.
        billTicketRelationService.deleteBillTicketRelation(ticketId, ticketCode);
        billTicketReuseService.deleteBillTicketReuse(ticketId, ticketCode);
        jsonObject.put("is_repeat", YesOrNoEnum.NO.getCode());
        jsonObject.put("repeat_tag", "");
        jsonObject.put("is_reuse", YesOrNoEnum.NO.getCode());
        jsonObject.put("reuse_tag", "");
    }

    /**
     * 功能描述: 处理原重复、复用其他单证
     *
     */
    private void checkOtherTicket(String repeatTag, String reuseTag) {

        // A repeat tag groups tickets. When exactly one relation row is left under the tag, it is
        // deleted and that ticket's repeat flags are cleared; every row found, including that one,
        // is then queued for recalculation.
        if (!StringHelp.safeIsEmpty(repeatTag)) {
            List<BillTicketRelationEntity> relationEntityList = billTicketRelationService.selectBillTicketRelation(repeatTag);
            if (!CollectionUtils.isEmpty(relationEntityList)) {
                if (relationEntityList.size() == 1) {
                    billTicketRelationService.deleteBillTicketRelation(relationEntityList.get(0).getTicketId(), relationEntityList.get(0).getTicketCode());
                    Map<String, Object> update = Maps.newHashMap();
                    update.put("is_repeat", YesOrNoEnum.NO.getCode());
                    update.put("repeat_tag", "");
                    ticketService.updateTicketByParam(relationEntityList.get(0).getTicketId(), relationEntityList.get(0).getTicketCode(), update);
                }
                relationEntityList.forEach(r -> billImageTicketService.sendTicketMq(r.getTenantCode(), r.getTicketId(), r.getTicketCode(),
                        "编辑单证保存后重算其他单证重复"));
            }
        }

        // Same handling as above for the reuse tag, clearing reuse flags instead of repeat flags.
        if (!StringHelp.safeIsEmpty(reuseTag)) {
            List<BillTicketReuse> reuseEntities = billTicketReuseService.selectBillTicketReuse(reuseTag);
            if (!CollectionUtils.isEmpty(reuseEntities)) {
                if (reuseEntities.size() == 1) {
                    billTicketReuseService.deleteBillTicketReuse(reuseEntities.get(0).getTicketId(), reuseEntities.get(0).getTicketCode());
                    Map<String, Object> update = Maps.newHashMap();
                    update.put("is_reuse", YesOrNoEnum.NO.getCode());
                    update.put("reuse_tag", "");
                    ticketService.updateTicketByParam(reuseEntities.get(0).getTicketId(), reuseEntities.get(0).getTicketCode(), update);
                }
                reuseEntities.forEach(r -> billImageTicketService.sendTicketMq(r.getTenantCode(), r.getTicketId(), r.getTicketCode(),
                        "编辑单证保存后重算其他单证复用"));
            }
        }
    }

    /**
     * 功能描述: 验真消息发送，默认不处理，由子类扩展
     *
     */
    protected void isSendVerify(Long ticketId, String ticketCode, IAuthorizedUser authorizedUser) {

    }

    /**
     * Empty here; called from setUserInfo with the tenant, ticket code and JSON so an override can
     * add company fields.
     */
    protected void getCompanyNo(Long tenantId, String ticketCode, JSONObject jsonObject) {

    }

    /**
     * is_source_file is reset to 0 on every call, then set to 1 only when the image has a file and
     * the invoice type is one of the five listed types.
     */
    protected void processTicketSourceFile(ImageFile imageFile, JSONObject formData) {
        if(formData == null){
            return;
        }
        formData.put(Ticket.IS_SOURCE_FILE.code(), YesNo._0.getCode());
        if(imageFile == null){
            return;
        }

        String invoiceType = formData.getString(Ticket.INVOICE_TYPE.code());
        if(Arrays.asList(InvoiceType.SE.getCode(), InvoiceType.CE.getCode(), InvoiceType.CB.getCode(), InvoiceType.CT.getCode(), InvoiceType.CD.getCode()).contains(invoiceType)){
            formData.put(Ticket.IS_SOURCE_FILE.code(), YesNo._1.getCode());
        }
    }

    //更新单证重复计算关系
    protected void checkRepeatTicket(Long tenantId, JSONObject formData, TicketEntity ticketEntity, Long subTicketId) {

        //保存时，如果重复单证的发票号码或代码被修改，则重算重复关系
        if (!YesOrNoEnum.YES.getCode().equals(ticketEntity.getIsRepeat())) {
            // Only tickets currently marked as repeated are recalculated.
            return;
        }

        //获取修改前数据结构基础Map
        Map<String, Object> sourceTicketMap = ticketService.selectByTicketCode(ticketEntity.getTicketCode(), subTicketId);
        // If the stored row cannot be loaded, no recalculation happens.
        if (ValidatorUtil.isEmpty(sourceTicketMap)) {
            return;
        }
        //校验修改后数据重复性
        if (!formData.getString("invoice_no").equals(StringHelp.safeToString(ticketEntity.getInvoiceNo()))
                || !formData.getString("invoice_code").equals(StringHelp.safeToString(ticketEntity.getInvoiceCode()))) {
            // A change to invoice number or invoice code, compared against the stored entity,
            // triggers recalculation for the ticket's image with the DELETE operation, then
            // refreshes the bill's recognition info.
            billImageTicketService.checkTicketRepeatAndReuse(tenantId, Arrays.asList(ticketEntity.getImageId()),
                    OperateEnum.DELETE, ticketEntity.getBillCode());
            //更新单证重复、复用之后，更新关联单据识别信息
            billImageTicketService.updateRecogBillInfo(tenantId, ticketEntity.getBillCode());
        }
    }

    /**
     * 修改标识
     *
     * @param sourceTicketMap
     * @param modifyTicket
     */
    public void handleTicketModifyFlag(Long tenantId, Map<String, Object> sourceTicketMap, JSONObject modifyTicket) {

        // Either argument null leaves the ticket unchanged.
        if (sourceTicketMap == null || modifyTicket == null) {
            return;
        }
        // The stored initial-value snapshot is passed to modifyFlag; a missing snapshot becomes
        // the text "null".
        String invoiceNo = String.valueOf(sourceTicketMap.get(Ticket.TICKET_INITIAL_VALUE.code()));
        // The fields returned by modifyFlag are merged over the ticket JSON, overwriting keys with
        // the same name.
        Map<String,Object> update = ticketEditFacade.modifyFlag(invoiceNo,modifyTicket);
        modifyTicket.putAll(update);
    }

    /**
     * 功能描述:处理多票新增标识
     *
     */
    public void handleManyTicketAddFlag(BaseBillEntity billEntity, JSONObject jsonObject) {

        // Only a bill in the BEEN_RETURNED state marks the ticket as added.
        if (billEntity == null || !BillDataStatusEnum.BEEN_RETURNED.getCode().equals(billEntity.getBillDataStatus())) {
            return;
        }
        if (jsonObject == null) {
            return;
        }
        // The snapshot keeps null-valued fields and is taken before IS_ADD is written, so IS_ADD
        // is not part of it.
        jsonObject.put(Ticket.TICKET_INITIAL_VALUE.code(), JSONObject.toJSONString(jsonObject, SerializerFeature.WriteMapNullValue));
        jsonObject.put(Ticket.IS_ADD.code(), YesOrNoEnum.YES.getCode());
    }

    /**
     * 功能描述:重置新增、修改标识
     */
    public void resetTicketAddAndChangeFlag(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        // A replacement ticket starts with no add/change marks and empty initial and change
        // snapshots.
        jsonObject.put(Ticket.IS_ADD.code(), YesOrNoEnum.NO.getCode());
        jsonObject.put(Ticket.TICKET_INITIAL_VALUE.code(), "");
        jsonObject.put(Ticket.IS_CHANGE.code(), YesOrNoEnum.NO.getCode());
        jsonObject.put(Ticket.TICKET_CHANGE_VALUE.code(), "");
    }

    /**
     * Appends key to modifyFieldList when its value differs between the initial and current
     * ticket; absent or blank on both sides counts as unchanged.
     */
    public void compareTicketField(String key, JSONObject initTicket, JSONObject modifyTicket, List<String> modifyFieldList) {
        if (!initTicket.containsKey(key) && !modifyTicket.containsKey(key)) {
            return;
        }
        String initValue = initTicket.getString(key);
        String nowValue = modifyTicket.getString(key);
        logger.info("----key:{},nowValue:{},initValue:{}", key,nowValue,initValue);
        if (StringUtils.isBlank(initValue) && StringUtils.isBlank(nowValue)) {
            return;
        }
        // A value that was set and is now blank counts as modified.
        if (StringUtils.isBlank(nowValue) && StringUtils.isNotBlank(initValue)) {
            modifyFieldList.add(key);
            return;
        }
        // When both sides are amounts they are compared numerically, so "1.0" and "1.00" are equal
        // while "1.0" and "1.5" differ.
        if (ValidatorUtil.isAmount(initValue) && ValidatorUtil.isAmount(nowValue)){
            if (new BigDecimal(nowValue).compareTo(new BigDecimal(initValue)) != 0){
                modifyFieldList.add(key);
            }
            return;
        }
        // Remaining cases compare text, including initial blank vs now set, which counts as
        // modified.
        if (!nowValue.equals(initValue)){
            modifyFieldList.add(key);
        }
    }

    /**
     * 功能描述: 单证code转换为发票类型
     *
     */
    public void handleInvoiceType(SaveTicketDataRequest request, JSONObject jsonObject) {
        // Every occurrence of "compare" is removed before firstLowerName is applied, e.g.
        // "compareTicketPlane" becomes "TicketPlane" first.
        String ticketCode = NameUtils.firstLowerName(request.getTicketCode().replaceAll("compare", ""));
        //结算单保存票种不变
        if(EntityMeta.TicketInvoice.code().equals(ticketCode)){
            return;
        }

        InvoiceTypeEnum invoiceTypeEnum = InvoiceTypeEnum.fromTicketCode(ticketCode);
        // A code with no matching enum also leaves the form's invoice type as it is.
        if (null == invoiceTypeEnum) {
            return;
        }
        jsonObject.put(Ticket.INVOICE_TYPE.code(), invoiceTypeEnum.getCode());
    }

    /**
     * 功能描述: 剔除附件类型的基础属性
     */
    public void removeField(String ticketCode, JSONObject jsonObject) {
        // Only attachment tickets are cleared: invoice identity and party fields become empty,
        // amounts and invoice date 0.
        if(!CompareTicketAttachment.code().equals(ticketCode)){
            return;
        }

        jsonObject.put(Ticket.INVOICE_CODE.code(),"");
        jsonObject.put(Ticket.INVOICE_NO.code(),"");
        jsonObject.put(Ticket.PURCHASER_TAX_NO.code(),"");
        jsonObject.put(Ticket.PURCHASER_NAME.code(),"");
        jsonObject.put(Ticket.SELLER_TAX_NO.code(),"");
        jsonObject.put(Ticket.SELLER_NAME.code(), "");
        jsonObject.put(Ticket.AMOUNT_WITH_TAX.code(),0);
        jsonObject.put(Ticket.AMOUNT_WITHOUT_TAX.code(),0);
        jsonObject.put(Ticket.TAX_AMOUNT.code(),0);
        jsonObject.put(Ticket.INVOICE_DATE.code(), 0);
    }

    /**
     * 功能描述: 回填含税金额取值=价税合计
     *
     */
    private void amountWithTax(String ticketCode,  JSONObject jsonObject) {
        // Only plane tickets are affected: amount_with_tax is overwritten with the form's total,
        // which is null if the form has no total.
        if(!CompareTicketPlane.code().equals(ticketCode)){
            return;
        }
        //原金额取值(金额合计)
        BigDecimal total = jsonObject.getBigDecimal(TicketPlane.TOTAL.code());
        //含税金额取值为价税合计
        jsonObject.put(Ticket.AMOUNT_WITH_TAX.code(),total);
    }
}
