/*
 * Saves and commits one ticket from the verification post, identified by its old ticket code and
 * sub-ticket id. process finds the base ticket through its image, merges the stored row, the
 * submitted form data and audit fields into one JSON map, and runs type-change, duplicate,
 * exception and warning checks against that map. checkVerifyStatus and sendVerifyRequest write the
 * check_* fields into the same map, and process reads them back to decide between commit and plain
 * save. The ticket is then updated in place, or, when its code changed, inserted into the new
 * type's table while the old row is logically deleted. After a committed write it updates the
 * image, publishes a queue message and calls generateInvoiceCover, which either marks the bill
 * finished or builds a cover asynchronously.
 */
package com.calnelor.elephant.wilmar.image.controller.checkbill.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.system.entity.VerifyEntity;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.BillTicketBean;
import com.calnelor.elephant.wilmar.image.client.model.CheckSaveCommitTicketRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.enums.BusinessStatusEnum;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.DroolsService;
import com.calnelor.elephant.wilmar.image.core.expand.OpenapiService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.xplat.galaxy.framework.context.ContextKeys;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import io.vavr.Tuple2;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Singleton bean whose fields are only injected collaborators; all per-request state lives in
 * locals and in the JSON map handed between the private helpers, so the order in which helpers
 * mutate that map matters.
 */
@Service
public class CheckSaveCommitTicketProcess extends AbstractProcess<CheckSaveCommitTicketRequest, BillTicketBean> {

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Autowired
    private TicketService ticketService;

    @Autowired
    private OpenapiService openapiService;

    @Autowired
    private ConfigDictionaryService configDictionaryService;

    @Autowired
    private DroolsService droolsService;

    @Autowired
    private VerifyUtils verifyUtils;

    @Autowired
    private ImageService imageService;

    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;

    /**
     * Used only inside the asynchronous cover task, to set the tenant and user on the pool thread,
     * which does not inherit them from the request thread.
     */
    @Autowired
    protected ContextService contextService;

    /**
     * Runs the cover generation started in generateInvoiceCover, so the request returns before the
     * cover is saved.
     */
    @Autowired
    private ExecutorService imageThreadPool;

    @Override
    protected void check(CheckSaveCommitTicketRequest request) throws ValidationException {
        // Base validation runs first; this override adds only the two ids below and does not check
        // the old ticket code or the form data that process also reads.
        super.check(request);

        if (ValidatorUtil.isEmpty(request.getSubTicketId())) {
            throw new ValidationException("子单证ID【subTicketId】不能为空");
        }

        if (ValidatorUtil.isEmpty(request.getTicketCode())) {
            throw new ValidationException("单证code【ticketCode】不能为空");
        }
    }

    @Override
    protected CommonResponse<BillTicketBean> process(CheckSaveCommitTicketRequest request) throws RuntimeException {
        BillTicketBean billTicketBean = new BillTicketBean();
        // A missing user aborts with a thrown ValidationException, not with a failed response like
        // the later checks.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        TicketEntity ticketEntity = null;

        //父单证ID
        Long preTicketId = request.getParTicketId();

        // Used later to reload the stored row for verification and repeat checks; preTicketId, by
        // contrast, may be replaced by the base ticket id below.
        Long subTicketId = request.getSubTicketId();

        //查询原单证数据
        Map<String, Object> ticketEntityMap = ticketService.selectByTicketCode(request.getOldTicketCode(), request.getSubTicketId());
        // The row found by old ticket code and sub-ticket id only supplies image_id; the base
        // ticket of that image becomes ticketEntity and its id becomes preTicketId. A missing row,
        // image id or base ticket leaves ticketEntity null and the request fails.
        if (ticketEntityMap != null && ticketEntityMap.get("image_id") != null) {
            Long imageId = Long.valueOf(ticketEntityMap.get("image_id").toString());
            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageID(imageId);
            if(ValidatorUtil.isNotEmpty(ticketEntityList)){
                // When several base tickets share the image, only the first returned one is used.
                ticketEntity = ticketEntityList.get(0);
                preTicketId = ticketEntity.getId();
            }
        }
        if(null == ticketEntity){
            return CommonResponse.failed("没有找到原单证数据.");}

        // The single working map for the whole request: stored columns, then form edits, then
        // audit, verification and exception fields are layered into it before it is written.
        JSONObject jsonObject = new JSONObject();

        String billCode = "";
        String billEntityCode = "";

        // Copying the stored row first means the later form merge overrides only the fields the
        // user sent, and untouched columns keep their stored values in the update or insert.
        jsonObject.putAll(ticketEntityMap);

        // The ticket's own bill code wins; only when it is empty are both codes taken from the
        // image, so billEntityCode stays empty whenever the ticket already has a bill code.
        if(ValidatorUtil.isEmpty(ticketEntity.getBillCode())){
            ImageEntity imageEntity = imageService.selectOne(ticketEntity.getImageId());
            if(ValidatorUtil.isNotEmpty(imageEntity)){
                billCode = imageEntity.getBillCode();
                billEntityCode = imageEntity.getBillEntityCode();
            }
        }else{
            billCode = ticketEntity.getBillCode();
        }
        //单证类型修改
        boolean isUpdateType = false;
        String origTicketCode = "";
        // A different target code marks a type change, which later switches the write from an
        // in-place update to insert-and-delete and resets verification.
        if (!request.getTicketCode().equals(ticketEntity.getTicketCode())) {
            isUpdateType = true;

            origTicketCode = ticketEntity.getTicketCode();
            // Returns a non-empty message only for bills matched by the pattern in
            // checkPurchaserBill when this change would leave every ticket an attachment; that
            // message is returned as the failure.
            String message = checkPurchaserBill(authorizedUser.getTenantId(),
                    billCode,request.getTicketCode(),ticketEntity.getImageId());
            if(ValidatorUtil.isNotEmpty(message)){
                return CommonResponse.failed(message);
            }
        }

        //获取前端修改数据
        if (!StringHelp.safeIsEmpty(request.getFormData())) {
            // Form values overwrite the stored row, key by key.
            jsonObject.putAll(JSONObject.parseObject(request.getFormData()));
        }

        // Runs after the form merge, so ticket_code, image_id and the audit fields it sets cannot
        // be overridden by the form, and ticket_type and company number are derived from the
        // merged values.
        setUserInfo(authorizedUser, request, ticketEntity.getImageId(), jsonObject, isUpdateType);

        //判断发票联次是否有过修改
        boolean isUpdateInvoiceSheet = false;
        // Both sides go through safeToString, so a value that is null in the stored row and absent
        // in the merged map compares equal and is not treated as a sheet change.
        if (ticketEntityMap != null
                && !StringHelp.safeToString(ticketEntityMap.get("invoice_sheet")).equals(StringHelp.safeToString(jsonObject.getString("invoice_sheet")))) {
            isUpdateInvoiceSheet = true;
        }

        //重复发票判断
        String recognizeInfos = billImageTicketService.checkTicketRepeat(request.getTicketCode(), ticketEntity,
                jsonObject, authorizedUser.getTenantId(), isUpdateType, isUpdateInvoiceSheet);
        // A non-empty message from the duplicate check means a repeated invoice; nothing has been
        // written yet, so returning here leaves the data unchanged.
        if (ValidatorUtil.isNotEmpty(recognizeInfos)) {
            return CommonResponse.failed(recognizeInfos);
        }

        // Writes check_status, check_remark and related fields into jsonObject, which the next
        // block reads to decide whether to commit.
        checkVerifyStatus(jsonObject, request.getTicketCode(), authorizedUser.getTenantId(), subTicketId, ticketEntity.getCheckStatus(), isUpdateType, authorizedUser);

        //验真中时只保存不提交
        boolean isCheck = true;
        // Only an empty status or NOT_CHECK, SUCCESS or FAILED allows commit; any other status,
        // such as CHECKING set when a verification request was just accepted, means save without
        // commit.
        if (ValidatorUtil.isNotEmpty(jsonObject.getInteger("check_status"))
                && !(CheckStatusEnum.NOT_CHECK.getCode().equals(jsonObject.getInteger("check_status"))
                        || CheckStatusEnum.SUCCESS.getCode().equals(jsonObject.getInteger("check_status"))
                        || CheckStatusEnum.FAILED.getCode().equals(jsonObject.getInteger("check_status")))) {
            // When false the exception check, setTicketCommit, image commit, queue message and
            // cover generation are all skipped; only the ticket row is written.
            isCheck = false;
        }

        //异常 检查
        Date commitTime = DateHelp.getNowDate();
        // Committed tickets get the locked status unless they are cover tickets, which stay as to
        // be submitted.
        Integer ticketCheckStatus = BillCheckStatusEnum.BENN_LOCKED.getCode();
        if (isCheck) {
            // saveFlag false is placed in the map before the exception check so that check sees
            // it.
            jsonObject.put("saveFlag", false);
            JSONObject updateJson = billImageTicketService.checkTicketExceAndWarn(authorizedUser.getTenantId(), jsonObject);
            // Exception status is tested before warning status, and either one aborts before any
            // write; only when neither is YES are the returned fields merged into the ticket.
            if (null != updateJson && updateJson.size() > 0) {
                if (ValidatorUtil.isNotEmpty(updateJson.getInteger("exception_status")) &&
                        YesOrNoEnum.YES.getCode().equals(updateJson.getInteger("exception_status"))) {
                    return CommonResponse.failed("修改的信息存在异常：【" + StringHelp.safeToString(updateJson.getString("exception_info")) + "】，不可保存并提交.");
                }

                if (ValidatorUtil.isNotEmpty(updateJson.getString("warning_status")) &&
                        YesOrNoEnum.YES.getCode().toString().equals(updateJson.getString("warning_status"))) {
                    return CommonResponse.failed("修改的信息存在预警：【" + StringHelp.safeToString(updateJson.getString("warning_info")) + "】，不可保存并提交.");
                }

                jsonObject.putAll(updateJson);
            }

            if (ValidatorUtil.isNotEmpty(ticketEntity.getIsCover()) && YesOrNoEnum.YES.getCode().equals(ticketEntity.getIsCover())) {
                //覆盖操作,状态未提交
                ticketCheckStatus = BillCheckStatusEnum.TO_BE_SUBMIT.getCode();
            }

            // Puts the commit status, committing user, time and both bill codes into the same map
            // that is written below.
            ticketService.setTicketCommit(jsonObject, ticketCheckStatus, authorizedUser.getId(),
                    authorizedUser.getUsername(), commitTime, billCode, billEntityCode);
        }

        //原发票代码和号码
        billImageTicketService.checkOrigInvoiceNoCode(ticketEntity, jsonObject, request.getTicketCode(), preTicketId);

        // Number of affected rows; anything above zero counts as success.
        int count = 0;
        // Recomputing repeat-invoice relations is best effort: any exception is logged at info
        // level and swallowed, so the save still proceeds.
        try {
            JSONObject formData = JSONObject.parseObject(request.getFormData());
            checkRepeatTicket(authorizedUser.getTenantId(), formData, ticketEntity, subTicketId, isUpdateType, isUpdateInvoiceSheet);
        } catch (Exception e) {
            logger.info("校验岗编辑后计算关系异常");
        }
        // With an unchanged type the row is updated in the old ticket code's table, keyed by the
        // sub-ticket id.
        if (!isUpdateType) {
            //单证类型未修改,直接根据code修改
            count = ticketService.updateTicketByParam(request.getSubTicketId(), ticketEntity.getTicketCode(), jsonObject);
        } else {
            // Vehicle tickets always get the J_INVOICE invoice type when switched to, whatever the
            // form sent.
            if("ticketVehicle".equals(request.getTicketCode())){
                jsonObject.put("invoice_type",InvoiceTypeEnum.J_INVOICE.getCode());
            }
            //插入新单证表
            jsonObject.remove("id");

            // The id was removed just before, so the insert into the new type's table gets a fresh
            // id; a null id is treated as failure before anything is deleted.
            Long id = ticketService.insertInheritTicketByCode(request.getTicketCode(), jsonObject);
            if (null == id) {
                return CommonResponse.failed("单证保存失败，请检查.");
            }
            //原单证表逻辑删除
            int num = ticketService.deleteTicketByCode("ticket", preTicketId);
            // If deleting the old base ticket affects zero rows, the new row is deleted again as a
            // compensating step, so the image is not left with both tickets.
            if (num == 0) {
                ticketService.deleteTicketByCode("ticket", id);
                return CommonResponse.failed("原单证删除失败，请重新操作.");
            }
            // An insert yielding id 5 gives count 1; a non-positive id gives 0 and ends in the
            // generic failure below.
            count = (id.longValue() > 0 ? 1 : 0);

            //更新图片类型
            imageService.handleImageType(ticketEntity.getImageId(), request.getTicketCode());
        }

        // Zero affected rows fails without touching the image or queue.
        if (count > 0) {
            if (isCheck) {
                // Returns the ids that the queue message below carries as purchaserIds.
                List<Long> sendIds = billImageTicketService.updateImageCommit(ticketEntity.getImageId(), authorizedUser.getTenantId(), authorizedUser.getId(),
                        authorizedUser.getUsername(), commitTime, ticketCheckStatus, billCode, billEntityCode);

                //识别信息更新
                billImageTicketService.updateRecogBillInfo(authorizedUser.getTenantId(), billCode);

                // The queue message goes out only for non-cover tickets, whose isCover is null or
                // NO, and only while the bean's continue flag is false; generateInvoiceCover,
                // which may set that flag, runs after this check.
                if (null == ticketEntity.getIsCover() || YesOrNoEnum.NO.getCode().equals(ticketEntity.getIsCover())) {
                    if(!billTicketBean.isContinueFlag()){
                        Map<String, Object> sendMq = Maps.newHashMap();
                        sendMq.put("tenantId", authorizedUser.getTenantId());
                        sendMq.put("billCode", billCode);
                        sendMq.put("purchaserIds", sendIds);
                        sendMq.put("isCover", false);
                        sendMq.put("pageCode", PageCodeEnum.SCAN_MANAGE.getCode());
                        rabbitmqUtils.sendByDirectExchange("syncImageUploadInfoQueue", sendMq);
                    }


                }

                // Without a bill code there is no bill to finish, so no cover is attempted.
                if (ValidatorUtil.isNotEmpty(billCode)) {
                    // 生成校验岗提交单证封面
                    generateInvoiceCover(authorizedUser.getTenantId(), billCode, billTicketBean,authorizedUser);
                }

                return CommonResponse.ok("保存并提交成功.", billTicketBean);
            } else {
                // This branch is reached when verification is still in progress, so the ticket was
                // saved but not committed.
                return CommonResponse.ok("保存成功，发票验真结果获取中，请稍后查看", billTicketBean);
            }
        } else {
            return CommonResponse.failed("保存失败.");
        }
    }

    /**
     * Stamps fields that always override both the stored row and the form: back reason reset to
     * default, ticket code, update time in epoch millis, updating user and image id.
     */
    private void setUserInfo(IAuthorizedUser authorizedUser, CheckSaveCommitTicketRequest request, Long imageId,
                             JSONObject jsonObject, boolean isUpdateType) {

        //退回原因--否
        jsonObject.put("back_reason", BackReasonEnum.DEFAULT.getCode());
        //单证类型
        jsonObject.put("ticket_code", request.getTicketCode());
        //修改时间
        jsonObject.put("update_time", System.currentTimeMillis());
        //修改用户ID
        jsonObject.put("update_user_id", authorizedUser.getId());
        //修改用户名称
        jsonObject.put("update_user_name", authorizedUser.getUsername());
        //图片ID
        jsonObject.put("image_id", imageId);

        // Reads invoice_type from the merged map, so it must run after the form merge and after
        // ticket_code is set.
        handleTicketType(request, jsonObject);

        //通过签约主体获取公司代码
        openapiService.getCompanyNo(authorizedUser.getTenantId(), request.getTicketCode(), jsonObject);

    }

    /**
     * 单证查验
     *
     * @param orgEntity
     * @param ticketCode
     * @param checkStatus
     */
    public void checkVerifyStatus(JSONObject orgEntity, String ticketCode, Long tenantId, Long ticketId, Integer checkStatus, boolean isUpdateType, IAuthorizedUser authorizedUser) {
        // Dictionary items for this tenant keyed by item code; duplicate codes keep the first
        // item, and an empty list leaves the map empty so every type reads as unsupported.
        Map<String, ConfigDictionaryItem> dictionaryMap = Maps.newHashMap();
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
        if (!CollectionUtils.isEmpty(dictionaryItemList)) {
            dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, item -> item, (k1, k2) -> k1));
        }

        //字典key
        String newTicketCode = ticketCode;
        //增值普票和专票区分处理
        if ("ticketInvoice".equals(ticketCode) && ValidatorUtil.isNotEmpty(orgEntity.getString("invoice_type"))) {
            // VAT invoices are split by invoice type, e.g. ticketInvoice with invoice_type 2 looks
            // up the key ticketInvoice_2; other codes use the ticket code unchanged.
            newTicketCode = ticketCode + "_" + orgEntity.getString("invoice_type");
        }

        //获取字段配置数据
        ConfigDictionaryItem dictionaryItem = dictionaryMap.get(newTicketCode);
        // An unsupported type gets NOT_CHECK with an explanatory remark and cleared task and user
        // fields; no request is sent.
        if (null == dictionaryItem || !dictionaryItem.isCheckVerify()) {
            setVerifyField(orgEntity, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
            return;
        }

        // verifyFields is a JSON array whose entries supply orgField, sourField, optional
        // expression and optional defaultValue.
        JSONArray jsonArray = JSONArray.parseArray(dictionaryItem.getVerifyFields());
        if (null == jsonArray || jsonArray.size() == 0) {
            setVerifyField(orgEntity, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
            return;
        }

        //单证类型修改,验真状态重置
        if (isUpdateType) {
            // After a type change the verification state is reset to DEFAULT with an empty remark
            // and nothing is sent, since the stored row belongs to the old type.
            setVerifyField(orgEntity, CheckStatusEnum.DEFAULT.getCode(), "");
            return;
        }

        JSONObject verifyJson = new JSONObject();
        if (!isUpdateType) {
            // Reloads the stored row by ticket code and sub-ticket id to compare each verify field
            // with the merged value; with no stored row the merged check fields are left as they
            // are.
            Map<String, Object> entityMap = ticketService.selectByTicketCode(ticketCode, ticketId);
            if (null == entityMap) {
                return;
            }

            // Counts fields that changed or are empty in the stored row. Example: three configured
            // fields, all equal and non-empty, give count 0 and no new request, keeping the stored
            // check fields merged earlier.
            int count = 0;
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                String field = jsonObject.getString("orgField");
                String orgValue = "";
                if (ValidatorUtil.isNotEmpty(orgEntity.get(field))) {
                    orgValue = orgEntity.get(field).toString();
                }

                String entityValue = "";
                if (ValidatorUtil.isNotEmpty(entityMap.get(field))) {
                    entityValue = entityMap.get(field).toString();
                }

                if (!orgValue.equals(entityValue)) {
                    count++;
                } else if (ValidatorUtil.isEmpty(entityValue)) {
                    count++;
                }

                // The value sent is the merged one, not the stored one, and starts as an empty
                // string when the merged value is empty.
                String value = "";
                if (ValidatorUtil.isNotEmpty(orgEntity.get(field))) {
                    value = orgEntity.get(field).toString();
                }

                // A configured SpEL expression can read #value and #obj (the whole merged map) and
                // returns a String; if evaluation throws, the error is logged and the raw value is
                // kept.
                try {
                    if (ValidatorUtil.isNotEmpty(jsonObject.getString("expression"))) {
                        //表達式
                        ExpressionParser parser = new SpelExpressionParser();
                        //通过evaluationContext.setVariable可以在上下文中设定变量。
                        EvaluationContext context = new StandardEvaluationContext();
                        context.setVariable("value", value);
                        context.setVariable("obj", orgEntity);
                        value = parser.parseExpression(jsonObject.getString("expression")).getValue(context, String.class);
                    }
                } catch (Exception e) {
                    logger.error("转换表达式");
                }

                // The default applies only when the value, after any expression, is empty.
                if (ValidatorUtil.isEmpty(value) && ValidatorUtil.isNotEmpty(jsonObject.getString("defaultValue"))) {
                    value = jsonObject.getString("defaultValue");
                }

                // Keys are renamed from ticket columns to the verification service's field names.
                verifyJson.put(jsonObject.getString("sourField"), value);
            }

            if (count == 0) {
                return;
            }
        }

        // Reached only when at least one field changed or was empty; the request result is written
        // straight into orgEntity.
        sendVerifyRequest(tenantId, authorizedUser, verifyJson, orgEntity);
    }

    /**
     * Sets the status and remark and clears the task id, user id and user name, so no earlier
     * verification task stays linked.
     */
    private void setVerifyField(JSONObject orgEntity, Integer checkStatus, String remark) {
        orgEntity.put("check_status", checkStatus);
        orgEntity.put("check_remark", remark);
        orgEntity.put("check_task_id", "");
        orgEntity.put("check_user_id", 0L);
        orgEntity.put("check_user_name", "");
    }

    /**
     * 发送验真
     *
     * @param verifyJson
     * @param orgEntity
     */
    private void sendVerifyRequest(Long tenantId, IAuthorizedUser authorizedUser, JSONObject verifyJson, JSONObject orgEntity) {

        // An empty payload leaves every check field as it was.
        if (null == verifyJson || verifyJson.size() == 0) {
            return;
        }

        // Round-trips through JSON text, so only sourField keys matching VerifyEntity properties
        // are carried over.
        VerifyEntity verifyEntity = JSONObject.parseObject(verifyJson.toJSONString(), VerifyEntity.class);
        String response = verifyUtils.sendVerifyRequest(tenantId, verifyEntity);
        // No response counts as FAILED; since FAILED allows commit, process goes on to commit the
        // ticket.
        if (StringHelp.safeIsEmpty(response)) {
            orgEntity.put("check_status", CheckStatusEnum.FAILED.getCode());
            orgEntity.put("check_remark", "发送验真失败，服务未响应请稍后重试.");
            orgEntity.put("check_task_id", "");
            orgEntity.put("check_user_id", 0L);
            orgEntity.put("check_user_name", "");
            return;
        }

        JSONObject jsonObject = JSONObject.parseObject(response);
        // A response without a code records FAILED with the raw response in the remark, but leaves
        // the task id and user fields unchanged.
        if (null == jsonObject || jsonObject.getString("code") == null) {
            orgEntity.put("check_status", CheckStatusEnum.FAILED.getCode());
            orgEntity.put("check_remark", "发送验真失败," + response);
        } else {
            // Only this response code yields CHECKING, the status that makes process save without
            // committing; any other code yields FAILED.
            if ("TXWRVC0001".equals(jsonObject.getString("code"))) {
                orgEntity.put("check_status", CheckStatusEnum.CHECKING.getCode());
            } else {
                orgEntity.put("check_status", CheckStatusEnum.FAILED.getCode());
            }
            if (jsonObject.get("result") != null) {
                orgEntity.put("check_task_id", jsonObject.getString("result"));
            }
            if (jsonObject.get("message") != null) {
                orgEntity.put("check_remark", jsonObject.getString("message"));
            }

            // The requesting user and request time (epoch millis) are recorded whenever the
            // response carried a code, including failed ones.
            orgEntity.put("check_user_id", authorizedUser.getId());
            orgEntity.put("check_user_name", authorizedUser.getUsername());
            orgEntity.put("check_request_time", System.currentTimeMillis());
        }

    }


    /**
     * 单据下单证全部处理完成后生成封面
     *
     * @param tenantId
     * @param billCode
     */
    private void generateInvoiceCover(Long tenantId, String billCode, BillTicketBean billTicketBean,IAuthorizedUser authorizedUser) {
        // Runs only for an existing bill; a missing bill, no images or no tickets end quietly
        // without changing the bean.
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (null == billEntity) {
            return;
        }

        List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId, billCode);
        List<Long> imageIds = imageEntities.stream().map(r -> r.getId()).collect(Collectors.toList());
        List<TicketEntity> ticketEntityList = Lists.newArrayList();
        if (ValidatorUtil.isNotEmpty(imageIds)) {
            ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        }

        if (ValidatorUtil.isEmpty(ticketEntityList)) {
            return;
        }

        //校验岗处理未完成数量
        Integer[] num = {0};
        // Counts tickets still unfinished on the post, where handle status and back status are
        // both null or NO; the one-element array gives the lambda a mutable counter. Any
        // unfinished ticket stops the cover.
        ticketEntityList.forEach(r -> {
            if ((null == r.getHandleStatus() || YesOrNoEnum.NO.getCode().equals(r.getHandleStatus()))
                    && (null == r.getBackStatus() || YesOrNoEnum.NO.getCode().equals(r.getBackStatus()))) {
                num[0]++;
            }
        });

        if (num[0] > 0) {
            return;
        }

        // Returned tickets leave the bill short of finished after the cover is made.
        long backCount = ticketEntityList.stream().filter(ticket -> YesOrNoEnum.YES.getCode().equals(ticket.getBackStatus())).count();

        //采购单和银行单数据处理
        if ("purchaseBill".equals(billEntity.getBillTypeCode())
                || "bankBill".equals(billEntity.getBillTypeCode())) {

            // The pair holds the serial number and a message; an empty serial number puts the
            // message on the bean and nothing else is done.
            Tuple2<String, String> stringTuple2 = billImageTicketService.generateSerialNumber(tenantId, billEntity.getId(), null);
            logger.info("billCode:{},bill_id:{},生成流水号提示:{}", billEntity.getBillCode(), billEntity.getId(), stringTuple2._2());
            if (!StringHelp.safeIsEmpty(stringTuple2._1())) {
                billEntity.setSerialNumber(stringTuple2._1());
                List<Map<String, Object>> mapList = billImageTicketService.selectTicketListByInvoiceCover(tenantId, billEntity.getBillCode());

                // Reported to the caller on the returned bean; this setter is reached only when a
                // serial number was produced.
                billTicketBean.setContinueFlag(false);

                // The serial number is written to the tickets synchronously, before the cover task
                // is queued.
                billImageTicketService.updateTicketSerialNumber(authorizedUser.getTenantId(), billEntity.getBillCode(), billEntity.getSerialNumber(), "校验岗提交");
                    //异步生成封面
                    CompletableFuture.runAsync(()->{
                        //传递用户上下文
                        if (authorizedUser != null) {
                            // Pool threads do not carry the request's user context, so tenant,
                            // user id, display name and tenant code are set before the cover
                            // service runs.
                            contextService.set(ContextKeys.StringKeys.TENANTID_KEY,authorizedUser.getTenantId().toString());
                            contextService.set(ContextKeys.LongKeys.ID,authorizedUser.getId());
                            contextService.set(ContextKeys.StringKeys.USER_DISPLAYNAME,authorizedUser.getUsername());
                            contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY,authorizedUser.getTenantCode());
                        }
                        // An empty result means the cover was saved; only then are the post data
                        // sent and, with no returned tickets, the bill marked finished.
                        String result = billImageTicketService.saveInvoiceCover(billEntity.getTenantId(), billEntity.getBillCode(), billEntity.getSerialNumber(), billEntity, mapList, "校验岗提交自动生成");
                        //生成封面成功后写入校验岗流水号
                        if (ValidatorUtil.isEmpty(result)) {
                            //校验岗流水号写入
                            billImageTicketService.scanCheckSendData(tenantId, billCode, authorizedUser.getId(),
                                    authorizedUser.getUsername(), PageCodeEnum.SCAN_MANAGE.getCode());
                            //如果没有退回状态，更新完成状态,将修改成功的更新成完成状态
                            if(backCount==0){
                                // A selective update that changes only business_status.
                                JSONObject update = new JSONObject();
                                update.put("business_status", BusinessStatusEnum.FINISH.getCode());
                                baseBillService.updateByBillIdSelective(billEntity.getId(), update);
                            }
                        }
                    },imageThreadPool);


            } else {
                // The serial-number message explains to the caller why no cover was made.
                billTicketBean.setMessage(stringTuple2._2());
            }
        } else {
            //其他单据类型，提交后直接整套提交
            //校验岗流水号写入
            billImageTicketService.scanCheckSendData(tenantId, billCode, authorizedUser.getId(),
                    authorizedUser.getUsername(), PageCodeEnum.SCAN_MANAGE.getCode());

            //更新完成状态
            JSONObject update = new JSONObject();
            // Other bill types skip the cover: once every ticket is handled the bill is marked
            // finished at once, even when some tickets were returned.
            update.put("business_status", BusinessStatusEnum.FINISH.getCode());
            baseBillService.updateByBillIdSelective(billEntity.getId(), update);
        }
    }

    /**
     * 单证类型修改为附件或由附件改为其他类型时，更新图片类型并重置等级
     *
     * @param tenantId
     * @param billCode
     * @param imageId
     * @param ticketCode
     * @param isUpdateType 单证类型是否修改
     */
    private void checkImageLevel(Long tenantId, String billCode, Long imageId, String ticketCode, String origTicketCode, boolean isUpdateType) {
        // Example: changing a ticket to ticketAttachment sets the image type to ATTACHMENT,
        // changing from ticketAttachment sets it to TICKET; any other change leaves the map empty
        // and skips the update.
        JSONObject update = new JSONObject();
        boolean isLevel = false;
        if (isUpdateType && ("ticketAttachment".equals(ticketCode) || "ticketAttachment".equals(origTicketCode))) {
            if ("ticketAttachment".equals(ticketCode)) {
                update.put("image_type", ImageTypeEnum.ATTACHMENT.getCode());
            } else {
                update.put("image_type", ImageTypeEnum.TICKET.getCode());
            }
            isLevel = true;
        }

        if (update.size() > 0) {
            update.put("id", imageId);
            // The map holds only id and image_type, so the selective update leaves other image
            // columns alone.
            boolean success = imageService.updateImageSelective(JSONObject.parseObject(update.toString(), ImageEntity.class));
            //图片更新成功并且图片增加或减少,更新等级
            if (success && isLevel && ValidatorUtil.isNotEmpty(billCode)) {
                // Levels are reset only when the image update succeeded and a bill code exists.
                billImageTicketService.resetLevel(tenantId, billCode);
            }
        }
    }

    /**
     * 采购单增加单证类型校验，判断所传的类型是否符合条件
     * @param tenantId
     * @param billCode
     * @param ticketCode
     * @return
     */
    private String checkPurchaserBill(Long tenantId,String billCode,String ticketCode,Long  imageId){
        // An empty bill code means no restriction, so the type change is allowed.
        if(ValidatorUtil.isEmpty(billCode)){
            return "";
        }

        // Group 2 is the single letter before the final ten word characters; e.g. J, two capitals,
        // ten digits, T and ten word characters give type T. Bills that don't match are
        // unrestricted.
        Pattern pattern = Pattern.compile("^[J|G]([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})$");
        Matcher matcher = pattern.matcher(billCode);
        if(!matcher.find()){
            return "";
        }

        String type = matcher.group(2);

        List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId, billCode);
        List<Long> imageIds = imageEntities.stream().map(r -> r.getId()).collect(Collectors.toList());
        List<TicketEntity> ticketEntityList = Lists.newArrayList();
        if (ValidatorUtil.isNotEmpty(imageIds)) {
            ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        }

        // Counts non-attachment tickets on the bill's other images; the ticket being changed is
        // excluded because its new type is ticketCode.
        long count = ticketEntityList.stream().filter(r->!("ticketAttachment".equals(r.getTicketCode()))
                &&!imageId.equals(r.getImageId())).count();

        logger.info("校验岗修改了类型，查询是否全为附件：{},type:{}",count,type);

        // Any remaining non-attachment ticket on another image means the bill is not all
        // attachments, so the change is allowed.
        if(count>0){
            return "";
        }
        String message = "";
        // Only a change to ticketAttachment on a T or X bill is refused; any other type letter
        // yields an empty message.
        if("ticketAttachment".equals(ticketCode)){
            if("T".equals(type)){
                message = "本单为普通发票单据，下方不得全为附件.";
            }else if("X".equals(type)){
                message = "本单为形式发票单据，下方不得全为附件.";
            }
        }

        return message;
    }

    /**
     * 校验岗编辑之后，重新计算重复发票关系
     * @param formData        更改后的数据
     * @param ticketEntity  更改前的数据
     */
    private void checkRepeatTicket(Long tenantId, JSONObject formData, TicketEntity ticketEntity,
                                   Long subTicketId, boolean isUpdateType, boolean isUpdateInvoiceSheet) {
        // Only tickets already flagged as repeats need their repeat relations recomputed.
        if (!YesOrNoEnum.YES.getCode().equals(ticketEntity.getIsRepeat())) {
            return;
        }

        // Stops quietly when the stored row for the old ticket code and sub-ticket id is missing.
        Map<String, Object> sourceTicket = ticketService.selectByTicketCode(ticketEntity.getTicketCode(), subTicketId);
        if (ValidatorUtil.isEmpty(sourceTicket)) {
            return;
        }

        // A changed invoice number, invoice code, type or sheet causes the repeat relations for
        // this image to be recomputed with the DELETE operation.
        if (!formData.getString("invoice_no0").equals(StringHelp.safeToString(ticketEntity.getInvoiceNo0())) ||
                !formData.getString("invoice_code0").equals(StringHelp.safeToString(ticketEntity.getInvoiceCode0())) ||
                isUpdateType ||
                isUpdateInvoiceSheet) {

            billImageTicketService.checkTicketRepeatAndReuse(tenantId,
                    Arrays.asList(ticketEntity.getImageId()), OperateEnum.DELETE, ticketEntity.getBillCode());
        }
    }

    /**
     * 处理票的类型
     * @param request
     * @param jsonObject
     */
    public void handleTicketType(CheckSaveCommitTicketRequest request, JSONObject jsonObject) {
        // Builds the same composite key as checkVerifyStatus, e.g. ticketInvoice_2, and stores
        // ticket_type only when that key maps to an invoice type; otherwise ticket_type keeps its
        // merged value.
        String tempCode = request.getTicketCode();
        if ("ticketInvoice".equals(tempCode)
                && ValidatorUtil.isNotEmpty(jsonObject.getString("invoice_type"))) {
            tempCode = tempCode + "_" + jsonObject.getString("invoice_type");
        }
        InvoiceTypeEnum invoiceTypeEnum = InvoiceTypeEnum.fromTicketCode(tempCode);
        if (null != invoiceTypeEnum) {
            jsonObject.put("ticket_type", invoiceTypeEnum.getCode());
        }

    }

    /**
     * 增值票更新销方码
     * @param ticketEntity
     * @param jsonObject
     */
    public void handleTicketSellerNo(TicketEntity ticketEntity, JSONObject jsonObject) {
        logger.info("-----handleTicketSellerNo start");

        //非空判断
        if (ticketEntity == null || jsonObject == null)
        {
            return;
        }

        String sellerTaxNo = ticketEntity.getSellerTaxNo0();
        String sellNo = ticketEntity.getSellerNo0();

        //销方编号已有数据，则不回写
        if(ValidatorUtil.isNotEmpty(sellNo))
        {
            return;
        }
        //按销方税号查询供应商数据获取销方编号
        JSONObject result = openapiWilmarUtils.getSupplierData(null, sellerTaxNo);
        // seller_no0 is written only when the supplier lookup by seller tax number returns a
        // non-empty identifierNo.
        if (result != null && ValidatorUtil.isNotEmpty(result.getString("identifierNo")))
        {
            jsonObject.put("seller_no0", result.getString("identifierNo"));
            logger.info("-----handleTicketSellerNo-----" + result.getString("identifierNo"));
        }
        logger.info("-----handleTicketSellerNo end");
    }
}
