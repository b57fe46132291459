/*
 * Handles an edit of a saved ticket record for the tenant picked by @Dispatch. process finds the
 * original base ticket through the old ticket code and sub-ticket id, refuses committed or
 * returned-for-rescan tickets, and lays the request's form data over a JSON copy of the stored
 * row. That one mutable JSONObject then goes through setUserInfo, checkVerifyStatus and the
 * rule-engine check, and each of them writes fields into it. The save is an in-place update, or,
 * when the ticket code changes, an insert under the new code followed by a delete of the old row.
 * After a successful save the image type may be changed, and for eligible non-public tickets a
 * task on imageThreadPool clears related warnings and pushes image, purchaser and re-upload data
 * without blocking the reply.
 */
package com.calnelor.elephant.wilmar.image.controller.ticket.process.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillEntityCodeEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.bill.UploadStepEnum;
import com.calnelor.elephant.basecommon.enums.common.EntityEnum;
import com.calnelor.elephant.basecommon.enums.common.SystemOrigEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.log.LogMqUtils;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiWilmarSettings;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.system.entity.VerifyEntity;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.SaveTicketDataRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BillReuploadService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketSerialNumberService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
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

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 保存单证数据实现
 *
 */
@Dispatch(tenantCode = "wilmar")
@Service
public class WilmarSaveTicketDataProcess extends DefaultSaveTicketDataProcess {

    @Autowired
    private TicketService ticketService;

    @Autowired
    private ImageService imageService;

    @Autowired
    private OpenapiService openapiService;

    @Autowired
    private DroolsService droolsService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;

    @Autowired
    private OpenapiWilmarSettings openapiWilmarSettings;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Autowired
    private LogMqUtils logMqUtils;

    @Autowired
    private ConfigDictionaryService configDictionaryService;


    @Autowired
    private VerifyUtils verifyUtils;

    @Autowired
    private BaseBillService baseBillService;

    /**
     * Filled only inside the async task in process, with the user's tenant id, user id, display
     * name and tenant code, before the remote push calls run on the pool thread.
     */
    @Autowired
    protected ContextService contextService;

    /**
     * Pool that runs the post-save push task; process returns its response without waiting for
     * that task.
     */
    @Autowired
    private ExecutorService imageThreadPool;

    @Autowired
    private TicketSerialNumberService ticketSerialNumberService;

    @Autowired
    private BillReuploadService billReuploadService;

    /**
     * Runs the whole edit in a fixed order: load, editability checks, merge, duplicate check,
     * verification, rule engine, original-invoice check, repeat check, save, then post-save work.
     * Any early failure returns CommonResponse.failed, and nothing has been written at that point.
     */
    @Override
    protected CommonResponse<Boolean> process(SaveTicketDataRequest request) throws RuntimeException {
        // A request with no logged-in user fails with a ValidationException and never returns a
        // response object.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        TicketEntity tmpTicketEntity = null;
        Long parentTicketId = null;//上一级单证ID
        Long subTicketId = request.getSubTicketId();  //进项ID

        String oldInvoiceType = "";
        // The row found by old code and sub-ticket id only supplies image_id and the old invoice
        // type. The ticket actually edited is the first base ticket found for that image.
        Map<String, Object> ticketEntityMap = ticketService.selectByTicketCode(request.getOldTicketCode(), request.getSubTicketId());
        if (ticketEntityMap != null && ticketEntityMap.get("image_id") != null) {
            Long imageId = Long.valueOf(ticketEntityMap.get("image_id").toString());
            // Kept so that a change of invoice_type can be detected after the form data is merged.
            oldInvoiceType = (String) ticketEntityMap.get("invoice_type");
            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageID(imageId);

            if (ValidatorUtil.isNotEmpty(ticketEntityList)) {
                tmpTicketEntity = ticketEntityList.get(0);
                parentTicketId = tmpTicketEntity.getId();
            }
        }
        // Copies go into an effectively final local and a one-element array because the async
        // lambda below captures them. preTicketId[0] is replaced with the new id after an insert,
        // and the lambda reads the updated value.
        TicketEntity ticketEntity = tmpTicketEntity;
        Long[] preTicketId = new Long[]{parentTicketId};

        /*================判断单证是否可编辑================*/
        if (null == ticketEntity) {
            // If the row or the base ticket for its image is missing, the edit fails.
            return CommonResponse.failed("没有找到原单证数据.");
        }

        // 已经提交
        if (YesOrNoEnum.YES.getCode().equals(ticketEntity.getHandleStatus()) && YesOrNoEnum.NO.getCode().equals(ticketEntity.getIsPublic())
                && BackReasonEnum.DEFAULT.getCode().equals(ticketEntity.getBackReason()) && YesOrNoEnum.YES.getCode().equals(ticketEntity.getIsCommit())) {
            // Blocked only when all four hold: handle status YES, not public, default back reason,
            // and committed YES.
            return CommonResponse.failed("此单证已提交,不可编辑");
        }

        // 退回重扫单证
        if (YesOrNoEnum.NO.getCode().equals(ticketEntity.getIsPublic())
                && YesOrNoEnum.YES.getCode().equals(ticketEntity.getBackStatus())
                && BackReasonEnum.REASON_3.getCode().equals(ticketEntity.getBackReason())) {
            // A non-public ticket sent back with REASON_3 cannot be edited here.
            return CommonResponse.failed("此单证为退回重扫单证,不可编辑");
        }
        // Starts from the stored row, so any field the form leaves out keeps its stored value in
        // the update or insert.
        JSONObject jsonObject = new JSONObject();
        jsonObject.putAll(ticketEntityMap);

        /*================开始校验字段================*/
        boolean isUpdateType = false;
        // 单证类型是否更改
        boolean isUpdateInvoiceType = false;
        String origTicketCode = "";
        // Whitelists of target codes for non-public tickets: purchaseBill may switch among five
        // codes, bankBill among three. Public tickets bypass both lists.
        List<String> purchaseChangeList = Arrays.asList("ticketInvoice", "ticketAttachment", "ticketForm", "ticketOther", "ticketSalesList");
        List<String> bankChangeList = Arrays.asList("ticketInvoice", "ticketAttachment", "ticketSalesList");
        // A differing code sets isUpdateType, which later means a new row is inserted and the old
        // one deleted instead of an update in place.
        if (!request.getTicketCode().equals(ticketEntity.getTicketCode())) {
            // 判断是否能修改单证类型
            if (YesOrNoEnum.NO.getCode().equals(ticketEntity.getIsPublic())) {
                if (("purchaseBill".equals(ticketEntity.getBillEntityCode()) && purchaseChangeList.contains(request.getTicketCode())) || ("bankBill".equals(ticketEntity.getBillEntityCode()) && bankChangeList.contains(request.getTicketCode()))) {
                    isUpdateType = true;
                    origTicketCode = ticketEntity.getTicketCode();
                } else {
                    // Any other bill entity, or a target code outside its list, fails with a
                    // message built from the two enum names.
                    String message = String.format("%s下不可保存为%s", BillEntityCodeEnum.fromCode(ticketEntity.getBillEntityCode()).getName(), EntityEnum.fromCode(request.getTicketCode()).getName());
                    return CommonResponse.failed(message);
                }
            } else {
                isUpdateType = true;
                origTicketCode = ticketEntity.getTicketCode();
            }
        }

        if (!StringHelp.safeIsEmpty(request.getFormData())) {
            // Form keys overwrite stored ones. For example, a form invoice_no0 replaces the stored
            // invoice_no0, and stored keys missing from the form stay as they were.
            jsonObject.putAll(JSONObject.parseObject(request.getFormData()));
            // A change of invoice type is only tracked when the old code is ticketInvoice. It
            // later forces the verification status to be reset.
            if ("ticketInvoice".equals(request.getOldTicketCode()) && !oldInvoiceType.equals(JSONObject.parseObject(request.getFormData()).getString("invoice_type"))) {
                isUpdateInvoiceType = true;
            }
        }
        // Runs after the merge, so handleTicketType sees the submitted invoice_type. The update
        // fields are set before the duplicate and rule checks read the object.
        setUserInfo(authorizedUser, request, ticketEntity.getImageId(), jsonObject, isUpdateType);
        //判断发票详单是否修改
        boolean isUpdateInvoiceSheet = false;
        // Both sides go through safeToString before comparing, so a stored null and an empty
        // submitted sheet count as equal. The flag also drives the repeat checks.
        if (ticketEntityMap != null && !StringHelp.safeToString((ticketEntityMap.get("invoice_sheet"))).equals(StringHelp.safeToString(jsonObject.getString("invoice_sheet")))) {
            isUpdateInvoiceSheet = true;
        }
        /*================校验单证主键唯一性================*/
        String repeatInfo = billImageTicketService.checkTicketRepeat(request.getTicketCode(), ticketEntity, jsonObject, authorizedUser.getTenantId(), isUpdateType, isUpdateInvoiceSheet);
        if (ValidatorUtil.isNotEmpty(repeatInfo)) {
            return CommonResponse.failed(repeatInfo);
        }

        /*================进行企业信息验真================*/
        checkVerifyStatus(jsonObject, request.getTicketCode(), authorizedUser.getTenantId(), subTicketId, ticketEntity.getCheckStatus(), isUpdateType, isUpdateInvoiceType, authorizedUser);

        /*================判断当前校验状态中是否提交================*/
        // 是否验真
        boolean isCheck = true;
        // isCheck becomes false only for a status outside NOT_CHECK, SUCCESS and FAILED. CHECKING,
        // which sendVerifyRequest sets on an accepted request, is one such case, and it then skips
        // both the rule engine and the warning cleanup below.
        if (ValidatorUtil.isNotEmpty(jsonObject.getInteger("check_status"))
                && !CheckStatusEnum.NOT_CHECK.getCode().equals(jsonObject.getInteger("check_status"))
                && !CheckStatusEnum.SUCCESS.getCode().equals(jsonObject.getInteger("check_status"))
                && !CheckStatusEnum.FAILED.getCode().equals(jsonObject.getInteger("check_status"))) {
            isCheck = false;
        }

        /*================自建规则引擎校验================*/
        if (isCheck && ValidatorUtil.isNotEmpty(ticketEntity.getIsPublic()) && YesOrNoEnum.NO.getCode().equals(ticketEntity.getIsPublic())) {
            // saveFlag=false is set in the object passed to the rule check.
            jsonObject.put("saveFlag", false);
            // A returned exception_status of YES blocks the save before the warning test.
            // warning_status is compared as a string against the YES code. When neither is set,
            // the result is merged into the object.
            JSONObject updateJson = billImageTicketService.checkTicketExceAndWarn(authorizedUser.getTenantId(), jsonObject);
            if (null != updateJson && updateJson.size() > 0) {
                if (ValidatorUtil.isNotEmpty(updateJson.getInteger("exception_status")) && YesOrNoEnum.YES.getCode().equals(updateJson.getInteger("exception_status"))) {
                    return CommonResponse.failed("修改的信息存在异常：【" + StringHelp.safeToString(updateJson.getString("exception_info")) + "】，不可保存并提交.");
                } else if (ValidatorUtil.isNotEmpty(updateJson.getString("warning_status")) && YesOrNoEnum.YES.getCode().toString().equals(updateJson.getString("warning_status"))) {
                    return CommonResponse.failed("修改的信息存在预警：【" + StringHelp.safeToString(updateJson.getString("warning_info")) + "】，不可保存并提交.");
                }
                jsonObject.putAll(updateJson);
            }
        }

        //验证原发票代码 原发票号码
        if (ValidatorUtil.isNotEmpty(ticketEntity.getIsPublic()) && YesOrNoEnum.NO.getCode().equals(ticketEntity.getIsPublic())) {
            // Runs for non-public tickets whether or not isCheck is true, with the original base
            // ticket id.
            billImageTicketService.checkOrigInvoiceNoCode(ticketEntity, jsonObject, request.getTicketCode(), preTicketId[0]);
        }

        //验证是否为重复发票
        int count = 0;
        // Any exception from the repeat check is logged at info and swallowed, so the save still
        // goes ahead.
        try {
            JSONObject formData = JSONObject.parseObject(request.getFormData());
            checkRepeatTicket(authorizedUser.getTenantId(), formData, ticketEntity, subTicketId, isUpdateType, isUpdateInvoiceSheet);
        } catch (Exception e) {
            logger.info("编辑后计算关系异常");
        }

        /*================保存单证================*/
        if (!isUpdateType) {
            // The update is keyed by the sub-ticket id and the stored ticket code. The returned
            // row count decides success.
            count = ticketService.updateTicketByParam(request.getSubTicketId(), ticketEntity.getTicketCode(), jsonObject);
        } else {
            if ("ticketVehicle".equals(request.getTicketCode())) {
                // A change to ticketVehicle forces invoice_type to J_INVOICE, overriding the
                // submitted value.
                jsonObject.put("invoice_type", InvoiceTypeEnum.J_INVOICE.getCode());
            }

            // Without this removal the old primary key would be copied into the insert under the
            // new code.
            jsonObject.remove("id");

            bulidMyTicketSerialnumber(ticketEntity, request, jsonObject);

            // A null id means the insert failed, and nothing has been deleted yet.
            Long id = ticketService.insertInheritTicketByCode(request.getTicketCode(), jsonObject);
            if (null == id) {
                return CommonResponse.failed("单证保存失败，请检查.");
            } else {
                // If the old base ticket is not deleted, the new row is deleted as well, so the
                // image keeps only its original ticket.
                int num = ticketService.deleteTicketByCode("ticket", preTicketId[0]);
                if (num == 0) {
                    ticketService.deleteTicketByCode("ticket", id);
                    return CommonResponse.failed("原单证删除失败，请重新操作.");
                }
                // Any positive id counts as one saved row. The new id replaces the old one for the
                // async pushes that follow.
                count = id > 0 ? 1 : 0;
                preTicketId[0] = id;
            }
        }

        /*================更新影像级别================*/
        if (count > 0) {
            //设置影像级别
            checkImageLevel(authorizedUser.getTenantId(), ticketEntity.getBillCode(), ticketEntity.getImageId(), request.getTicketCode(), origTicketCode, isUpdateType);

            //移除异常\预警后删除消息
            if (isCheck && ValidatorUtil.isNotEmpty(ticketEntity.getIsPublic()) && YesOrNoEnum.NO.getCode().equals(ticketEntity.getIsPublic()) && ValidatorUtil.isEmpty(jsonObject.get("exception_info"))
                    && ValidatorUtil.isEmpty(jsonObject.get("warning_info")) && ValidatorUtil.isNotEmpty(ticketEntity.getImageId()) && !"ticketAttachment".equals(request.getTicketCode())
                    && (ValidatorUtil.isEmpty(ticketEntity.getHandleStatus()) || YesOrNoEnum.NO.getCode().equals(ticketEntity.getHandleStatus()))) {

                // Reached only when the rule check ran, the merged object has no exception or
                // warning info, an image id exists, the target is not an attachment, and the
                // ticket is unhandled. It blanks the exception and warning fields on the
                // sales-list and attachment tickets of the same image.
                List<TicketEntity> ticketEntityList = billImageTicketService.selectIsExistSalesListAndAttch(authorizedUser.getTenantId(), Arrays.asList(ticketEntity.getImageId()));
                ticketEntityList.forEach(r -> {
                    JSONObject updateTicket = new JSONObject();
                    updateTicket.put("exception_info", "");
                    updateTicket.put("warning_info", "");
                    updateTicket.put("warning_status", 0);
                    updateTicket.put("exception_status", 0);
                    ticketService.updateTicketByParam(r.getId(), "ticket", updateTicket);
                });

                // Collects the related image ids and adds the ticket's own image, so every push
                // covers the full set.
                List<Long> imagesList = imageService.selectTicketAttachmentAndSalesList(authorizedUser.getTenantId(), Arrays.asList(ticketEntity.getImageId())).stream().map(r -> r.getId()).collect(Collectors.toList());
                imagesList.add(ticketEntity.getImageId());
                // Runs on imageThreadPool. Failures inside the task are not reported to the
                // caller, who already has the success response.
                CompletableFuture.runAsync(() -> {
                    if (authorizedUser != null) {
                        // 保存租户信息到上下文
                        contextService.set(ContextKeys.StringKeys.TENANTID_KEY, authorizedUser.getTenantId().toString());
                        contextService.set(ContextKeys.LongKeys.ID, authorizedUser.getId());
                        contextService.set(ContextKeys.StringKeys.USER_DISPLAYNAME, authorizedUser.getUsername());
                        contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, authorizedUser.getTenantCode());
                    }
                    // Each returned map is sent by sendSharepoint. A failed send there marks the
                    // bill's upload step instead of throwing.
                    List<Map<String, Object>> purchaserList = openapiService.pushTicketImageInfoSharePoint(authorizedUser.getTenantId(), imagesList);
                    // 推送发票影像信息SharePoint
                    sendSharepoint(purchaserList, authorizedUser.getTenantId(), preTicketId[0], ticketEntity.getImageId());
                    // 推送到采购订单 采购协议
                    sendPurchaser(authorizedUser.getTenantId(), imagesList, jsonObject.getString("invoice_no0"));

                    //保存全电其他单证和全电专票到单证时，重新传sap
                    if(Arrays.asList("ticketForm", "ticketOther").contains(request.getTicketCode())) {
                        // The form-and-other re-upload call only runs for the ticketForm and
                        // ticketOther codes. The two calls after it run for every ticket code.
                        billReuploadService.myTicketFormTicketSendSap(authorizedUser.getTenantId(), jsonObject);
                    }

                    //变更发票类型重新传sap
                    billReuploadService.myTicketElectronicInvoiceSendSap(authorizedUser.getTenantId(), jsonObject);

                    //银行单重新传sap
                    billReuploadService.bankTicketSendSap(authorizedUser.getTenantId(), jsonObject);
                }, imageThreadPool);
            }

            // Non-public tickets get a "save and submit" reply and public ones a plain "saved"
            // reply; both mean success.
            if (YesOrNoEnum.NO.getCode().equals(ticketEntity.getIsPublic())) {
                return CommonResponse.ok("保存并提交.");
            } else {
                return CommonResponse.ok("保存成功.");
            }
        } else {
            // Reached when the in-place update touched no row.
            return CommonResponse.failed("保存失败.");
        }
    }


    /**
     * 设置用户信息
     *
     * @param authorizedUser
     * @param request
     * @param imageId
     * @param jsonObject
     * @param isUpdateType
     */
    private void setUserInfo(IAuthorizedUser authorizedUser, SaveTicketDataRequest request, Long imageId, JSONObject jsonObject, boolean isUpdateType) {
        // Sets the target ticket code, update time in epoch milliseconds, updater and image id on
        // the merged object. It then derives ticket_type and hands the object to getCompanyNo.
        jsonObject.put("ticket_code", request.getTicketCode());
        jsonObject.put("update_time", System.currentTimeMillis());
        jsonObject.put("update_user_id", authorizedUser.getId());
        jsonObject.put("update_user_name", authorizedUser.getUsername());
        jsonObject.put("image_id", imageId);

        handleTicketType(request, jsonObject);
        openapiService.getCompanyNo(authorizedUser.getTenantId(), request.getTicketCode(), jsonObject);
    }

    /**
     * 发票验真
     *
     * @param orgEntity    发票实体
     * @param checkStatus  状态
     * @param isUpdateType 单证类型是否更改
     */
    public void checkVerifyStatus(JSONObject orgEntity, String ticketCode, Long tenantId, Long ticketId, Integer checkStatus, boolean isUpdateType, boolean isUpdateInvoiceType, IAuthorizedUser authorizedUser) {
        /**
         * {"sourField":"invoice_code","orgField":"code","expression":"#obj['1']+#obj['2']"},
         *                 {"sourField":"invoice_no","orgField":"no"},
         *                 {"sourField":"total_amount","orgField":"amount","expression":"#value.substring(0,12)"},
         *                 {"sourField":"invoice_date","orgField":"date","expression":"#value==\"\"?#defaultValue:#value"},
         *                 {"sourField":"tax_amount","orgField":"check_code","defaultValue":"0.00"}
         */

        //1.根据ticketCode判断单证类型是否需要验真
        Map<String, ConfigDictionaryItem> dictionaryMap = Maps.newHashMap();
        // Dictionary items are keyed by item code, and when two items share a code the first one
        // is kept.
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
        if (!CollectionUtils.isEmpty(dictionaryItemList)) {
            dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        }
        String newTicketCode = ticketCode;
        if ("ticketInvoice".equals(ticketCode) && ValidatorUtil.isNotEmpty(orgEntity.getString("invoice_type"))) {
            // Invoice tickets are looked up per invoice type. For example, code ticketInvoice with
            // invoice_type X looks up "ticketInvoice_X".
            newTicketCode = ticketCode + "_" + orgEntity.getString("invoice_type");
        }
        ConfigDictionaryItem dictionaryItem = dictionaryMap.get(newTicketCode);
        // With no item, or an item whose isCheckVerify is false, the status becomes NOT_CHECK with
        // an unsupported remark.
        if (null != dictionaryItem && dictionaryItem.isCheckVerify()) {
            //2.判断单证类型是否是更新类型,如果是则重置验真状态
            JSONArray jsonArray = JSONArray.parseArray(dictionaryItem.getVerifyFields());
            // An item that enables verification but lists no fields is also treated as
            // unsupported.
            if (null == jsonArray || jsonArray.size() == 0) {
                setVerifyField(orgEntity, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
            } else {
                // A changed ticket code or invoice type resets the status to DEFAULT with an empty
                // remark, and no verification request is sent.
                if (isUpdateType || isUpdateInvoiceType) {
                    setVerifyField(orgEntity, CheckStatusEnum.DEFAULT.getCode(), "");
                } else {
                    JSONObject verifyJson = new JSONObject();
                    //3.判断请求验真的字段是否相等,如果相等则不做处理
                    if (!isUpdateType) {
                        // The stored row is read again to compare old and new values. A missing
                        // row returns and leaves the status fields as merged.
                        Map<String, Object> entityMap = ticketService.selectByTicketCode(ticketCode, ticketId);
                        if (null == entityMap) {
                            return;
                        }
                        // 提交的信息更新了的时候
                        int count = 0;
                        // Each config entry maps orgField in the ticket to sourField in the
                        // request. count grows when values differ, and also when both are empty.
                        // For example, an invoice_no that is empty before and after still counts
                        // 1, so a request is sent.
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
                            } else {
                                //等于null 也要写入
                                if (ValidatorUtil.isEmpty(entityValue)) {
                                    count++;
                                }
                            }
                            // The value sent starts from the new data, not the stored row.
                            String value = "";
                            if (ValidatorUtil.isNotEmpty(orgEntity.get(field))) {
                                value = orgEntity.get(field).toString();
                            }
                            //表达式处理
                            try {
                                if (ValidatorUtil.isNotEmpty(jsonObject.getString("expression"))) {
                                    // The SpEL expression sees #value as the raw string and #obj
                                    // as the whole merged ticket. The result is read as a String.
                                    ExpressionParser parser = new SpelExpressionParser();
                                    //创建表达式上下文数据
                                    EvaluationContext context = new StandardEvaluationContext();
                                    //setVariable设置数据，第一个参数可通过expression取数据
                                    context.setVariable("value", value);
                                    context.setVariable("obj", orgEntity);
                                    value = parser.parseExpression(jsonObject.getString("expression")).getValue(context, String.class);;
                                }
                            } catch (Exception e) {
                                // When evaluation fails, only a generic error is logged, and the
                                // raw or partly processed value is kept.
                                logger.error("转换表达式");
                            }
                            //设置默认值
                            if (ValidatorUtil.isEmpty(value) && ValidatorUtil.isNotEmpty(jsonObject.getString("defaultValue"))) {
                                value = jsonObject.getString("defaultValue");
                            }
                            verifyJson.put(jsonObject.getString("sourField"), value);
                        }
                        //4.判断验真字段是否有所变化，如果有，则进行发票验真
                        if (count == 0) {
                            return;
                        }
                    }
                    // The request is only sent when at least one compared field changed or was
                    // empty.
                    sendVerifyRequest(tenantId, authorizedUser, verifyJson, orgEntity);
                }
            }
        } else {
            setVerifyField(orgEntity, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
        }
    }

    /**
     * 设置为更新验真状态
     *
     * @param orgEntity
     * @param remark
     */
    private void setVerifyField(JSONObject orgEntity, Integer checkStatus, String remark) {
        // Also clears the task id and checking user, with user id 0L and an empty name, so earlier
        // verification details do not remain.
        orgEntity.put("check_status", checkStatus);
        orgEntity.put("check_remark", remark);
        orgEntity.put("check_task_id", "");
        orgEntity.put("check_user_id", 0l);
        orgEntity.put("check_user_name", "");
    }

    /**
     * 发送验真
     *
     * @param tenantId     租户号
     * @param verifyJson   验真json
     * @param authorizedUser
     */
    private void sendVerifyRequest(Long tenantId, IAuthorizedUser authorizedUser, JSONObject verifyJson, JSONObject orgEntity) {
        // An empty field map sends nothing and leaves the status untouched.
        if (null == verifyJson || verifyJson.size() == 0) {
            return;
        }
        // The field map goes through JSON into VerifyEntity, so each sourField name has to match a
        // VerifyEntity property to be carried over.
        String response = verifyUtils.sendVerifyRequest(tenantId, JSONObject.parseObject(verifyJson.toJSONString(), VerifyEntity.class));
        // An empty reply counts as a failure, with a retry remark and the task and user fields
        // cleared.
        if (StringHelp.safeIsEmpty(response)) {
            orgEntity.put("check_status", CheckStatusEnum.FAILED.getCode());
            orgEntity.put("check_remark", "发送验真失败，服务未响应请稍后重试.");
            orgEntity.put("check_task_id", "");
            orgEntity.put("check_user_id", 0l);
            orgEntity.put("check_user_name", "");
            return;
        }

        JSONObject jsonObject = JSONObject.parseObject(response);
        // A reply without a code is stored as FAILED, with the raw reply text in the remark.
        if (null == jsonObject || jsonObject.getString("code") == null) {
            orgEntity.put("check_status", CheckStatusEnum.FAILED.getCode());
            orgEntity.put("check_remark", "发送验真失败," + response);
        } else {
            // Only that one code marks the ticket CHECKING; every other code is FAILED, with the
            // reply's message as the remark.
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

            // The checking user and request time are only recorded when the reply carries a code.
            orgEntity.put("check_user_id", authorizedUser.getId());
            orgEntity.put("check_user_name", authorizedUser.getUsername());
            orgEntity.put("check_request_time", System.currentTimeMillis());
        }
    }

    /**
     * 推送sharepoint
     *
     * @param ticketList
     */
    private void sendSharepoint(List<Map<String, Object>> ticketList, Long tenantId, Long preTicketId, Long imageId) {
        // Sends each entry separately, taking the invoice number and batch id from the map when
        // present, else empty strings.
        ticketList.forEach(r -> {
            String invoiceNo = "";
            String invoiceCode = "";
            if (r.get("invoiceNumber") != null) {
                invoiceNo = r.get("invoiceNumber").toString();
            }
            if (r.get("invoiceBatchID") != null) {
                invoiceCode = r.get("invoiceBatchID").toString();
            }
            String response = openapiWilmarUtils.syncImageUploadInfo(tenantId, "", invoiceNo, invoiceCode, r);
            // On a failed send, the bill of the ticket at preTicketId, if it has a bill code, gets
            // upload_status set to the SHARE_POINT step.
            boolean isSuccess = updateImageUrl(response, preTicketId, tenantId, imageId);
            if (!isSuccess) {
                TicketEntity ticketEntity = ticketService.selectBaseTicketById(preTicketId);
                if (ValidatorUtil.isNotEmpty(ticketEntity.getBillCode())) {
                    BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, ticketEntity.getBillCode());
                    JSONObject update = new JSONObject();
                    update.put("upload_status", UploadStepEnum.SHARE_POINT.getCode());
                    baseBillService.updateByBillIdSelective(baseBillEntity.getId(), update);
                }
            }
        });
    }

    /**
     * 解析
     *
     * @param response
     * @param preTicketId
     * @param tenantId
     * @param imageId
     * @return
     */
    private boolean updateImageUrl(String response, Long preTicketId, Long tenantId, Long imageId) {
        // Returns false when the reply is null, lacks a "code" substring, has a code other than 1,
        // or has a missing or empty result array.
        if (null == response || !response.contains("code")) {
            return false;
        }
        JSONObject json = JSONObject.parseObject(response);
        if (null == json || json.get("code") == null
                || !json.getInteger("code").equals(1)
                || json.get("result") == null) {
            return false;
        }

        JSONArray imageArray = json.getJSONArray("result");
        // 影像上传成功后，保存记录并更新图片地址
        if (null == imageArray || imageArray.size() <= 0) {
            return false;
        }
        boolean flag = true;
        // Each result entry is a string map with imgNo and imgUrl.
        List<Map<String, String>> imageList = JSONArray.parseObject(imageArray.toString(), List.class);

        for (int i = 0; i < imageList.size(); i++) {
            Map<String, String> imageInfo = imageList.get(i);
            String imageIdStr = "";

            if (imageInfo.containsKey("imgNo") && !StringHelp.safeIsEmpty(imageInfo.get("imgNo"))) {
                // The image id is the text of imgNo before its first dot. For example, "123.jpg"
                // gives 123.
                imageIdStr = imageInfo.get("imgNo").substring(0, imageInfo.get("imgNo").indexOf("."));
            }
            //单张影像上传失败
            if (StringHelp.safeIsEmpty(imageIdStr)) {
                // One failed entry sets the result to false, but the rest of the entries are still
                // processed.
                flag = false;
            } else {
                Date commitTime = DateHelp.getNowDate();
                ImageEntity imageEntity = new ImageEntity();
                // The stored URL is the configured prefix plus imgUrl, and the image is marked
                // committed at the same time as the tickets.
                imageEntity.setFileUrlLocal(openapiWilmarSettings.getImageUrlPrefix() + imageInfo.get("imgUrl"));
                imageEntity.setId(Long.valueOf(imageIdStr));
                imageEntity.setIsCommit(YesOrNoEnum.YES.getCode());
                imageEntity.setCommitTime(commitTime);
                imageService.updateImageSelective(imageEntity);

                /*================单证提交================*/
                Map<String, Object> updateTicket = Maps.newHashMap();
                // For each successful entry, the same commit fields with status BENN_LOCKED are
                // applied to the image's sales-list and attachment tickets and to the ticket at
                // preTicketId.
                ticketService.setTicketCommit(updateTicket, BillCheckStatusEnum.BENN_LOCKED.getCode(), null, "", commitTime, "", "");

                List<TicketEntity> ticketEntityList = billImageTicketService.selectIsExistSalesListAndAttch(tenantId, Arrays.asList(imageId));
                ticketEntityList.forEach(r -> {
                    ticketService.updateTicketByParam(r.getId(), "ticket", updateTicket);
                });
                ticketService.updateTicketByParam(preTicketId, "ticket", updateTicket);
            }
        }
        return flag;
    }


    /**
     * 推送采购合同、采购协议、送货单、货物所有权
     *
     * @param tenantId
     * @param imageIds
     */
    private void sendPurchaser(Long tenantId, List<Long> imageIds, String invoiceNo) {

        // An empty result only logs the image ids and sends nothing.
        List<Map<String, Object>> purchaserList = openapiService.pushImageTicketInfoPurchaser(tenantId, imageIds);
        if (CollectionUtils.isEmpty(purchaserList)) {
            logger.info("【益海嘉里】发票上传发送进项数据为空：影像ID{}", JSONObject.toJSONString(imageIds));
            return;
        }
        purchaserList.forEach(r -> {
            // Each entry is sent as a one-element list, and the same bytes are logged as the queue
            // message.
            rabbitmqUtils.sendByDirectExchange("in.lssueInvoiceQueue", Arrays.asList(r));
            logMqUtils.addMQLogData("", invoiceNo, "in.lssueInvoiceQueue", "发送发票信息进项", SystemOrigEnum.IMAGE.getCode(),
                    SystemOrigEnum.PURCHASER.getCode(), new Message(JSONObject.toJSONBytes(Arrays.asList(r), new SerializerFeature[0]), new MessageProperties()), 1, "", DateHelp.getNowDate());
        });
    }

    /**
     * 根据发票 校验是否替换影像类型
     *
     * @param tenantId
     * @param imageId
     * @param ticketCode
     * @param isUpdateType
     */
    private void checkImageLevel(Long tenantId, String billCode, Long imageId, String ticketCode, String origTicketCode, boolean isUpdateType) {
        JSONObject update = new JSONObject();
        boolean isLevel = false;
        // The image type only changes when the ticket code changed and either the old or the new
        // code is attachment or sales list. For example, ticketAttachment to ticketInvoice sets
        // TICKET, and ticketInvoice to ticketSalesList sets ATTACHMENT.
        if (isUpdateType && ("ticketAttachment".equals(ticketCode) || "ticketAttachment".equals(origTicketCode)
                || "ticketSalesList".equals(ticketCode) || "ticketSalesList".equals(origTicketCode))) {
            if ("ticketAttachment".equals(ticketCode) || "ticketSalesList".equals(ticketCode)) {
                update.put("image_type", ImageTypeEnum.ATTACHMENT.getCode());
            } else {
                update.put("image_type", ImageTypeEnum.TICKET.getCode());
            }
            isLevel = true;
        }
        // The update object is only non-empty in that branch, so other edits leave the image
        // untouched.
        if (update.size() > 0) {
            update.put("id", imageId);
            // The update map becomes an ImageEntity through JSON, so only image_type and id are
            // filled.
            boolean success = imageService.updateImageSelective(JSONObject.parseObject(update.toString(), ImageEntity.class));
            //成功重置影像级别
            if (success && isLevel && ValidatorUtil.isNotEmpty(billCode)) {
                // Levels are reset for the bill only when the image update succeeded and the
                // ticket has a bill code.
                billImageTicketService.resetLevel(tenantId, billCode);
            }
        }
    }

    /**
     * 检测原发票是否不为重复发票
     *
     * @param tenantId
     * @param formData
     * @param ticketEntity
     * @param subTicketId
     */
    private void checkRepeatTicket(Long tenantId, JSONObject formData, TicketEntity ticketEntity, Long subTicketId, boolean isUpdateType, boolean isUpdateInvoiceSheet) {
        // Only tickets already flagged as repeated are rechecked.
        if (!YesOrNoEnum.YES.getCode().equals(ticketEntity.getIsRepeat())) {
            return;
        }
        //原单证
        Map<String, Object> sourceTicket = ticketService.selectByTicketCode(ticketEntity.getTicketCode(), subTicketId);
        if (ValidatorUtil.isEmpty(sourceTicket)) {
            return;
        }
        //修改单证
        if (!formData.getString("invoice_no0").equals(StringHelp.safeToString(ticketEntity.getInvoiceNo0()))
                || !formData.getString("invoice_code0").equals(StringHelp.safeToString(ticketEntity.getInvoiceCode0())) || isUpdateType || isUpdateInvoiceSheet) {
            // Runs the DELETE-mode repeat and reuse check for the image when the invoice number or
            // code changed, or when the type or sheet changed.
            billImageTicketService.checkTicketRepeatAndReuse(tenantId, Arrays.asList(ticketEntity.getImageId()), OperateEnum.DELETE, ticketEntity.getBillCode());
        }
    }

    /**
     * 更新供应商代码
     *
     * @param ticketEntity
     * @param jsonObject
     */
    public void handleTicketSellerNo(TicketEntity ticketEntity, JSONObject jsonObject) {
        // A ticket that already has a seller number is left alone. Otherwise seller_no0 is filled
        // from identifierNo in the supplier lookup by seller tax number, and only when that value
        // is non-empty.
        if (null == ticketEntity || null == jsonObject) {
            return;
        }
        String sellerTaxNo = ticketEntity.getSellerTaxNo0();
        String sellNo = ticketEntity.getSellerNo0();
        if (ValidatorUtil.isNotEmpty(sellNo)) {
            return;
        }
        JSONObject result = openapiWilmarUtils.getSupplierData(null, sellerTaxNo);
        if (null != result && ValidatorUtil.isNotEmpty(result.getString("identifierNo"))) {
            jsonObject.put("seller_no0", result.getString("identifierNo"));
        }
    }
    /**
     * 处理单证类型
     * @param request
     * @param jsonObject
     */
    public void handleTicketType(SaveTicketDataRequest request,JSONObject jsonObject){
        // For example, ticketInvoice with invoice_type X is matched as "ticketInvoice_X". With no
        // enum match, ticket_type keeps its stored value.
        String tempCode = request.getTicketCode();
        if("ticketInvoice".equals(tempCode) && ValidatorUtil.isNotEmpty(jsonObject.getString("invoice_type"))){
            tempCode = tempCode + "_" + jsonObject.getString("invoice_type");
        }
        InvoiceTypeEnum invoiceTypeEnum =InvoiceTypeEnum.fromTicketCode(tempCode);
        if(null!=invoiceTypeEnum){
            jsonObject.put("ticket_type",invoiceTypeEnum.getCode());
        }
    }


    /**
     * 我行单编辑保存其它费用单、表单证流水号
     *
     * @param ticketEntity
     * @param request
     * @param jsonObject
     */
    private void bulidMyTicketSerialnumber(TicketEntity ticketEntity, SaveTicketDataRequest request, JSONObject jsonObject) {
        // Only non-public tickets saved as ticketForm or ticketOther are numbered, and only while
        // they have no serial number.
        if (ValidatorUtil.isNotEmpty(ticketEntity.getIsPublic()) && YesOrNoEnum.YES.getCode().equals(ticketEntity.getIsPublic())) {
            return;
        }
        if(!Arrays.asList("ticketForm", "ticketOther").contains(request.getTicketCode())) {
            return;
        }
        Integer.valueOf(DateHelp.getYMD(new Date()));

        String serialNumber = ticketEntity.getSerialNumber();
        if (ValidatorUtil.isNotEmpty(serialNumber)) {
            return;
        }

        // The number is built from the merged bill code, invoice type and purchaser number plus
        // the stored bill entity code. It is written before the insert so the new row carries it.
        String settlementNo = jsonObject.getString("bill_code");
        String billTypeCode = ticketEntity.getBillEntityCode();
        String invoiceType = jsonObject.getString("invoice_type");
        String purchaserNo = jsonObject.getString("purchaser_no0");

        serialNumber = ticketSerialNumberService.bulidTicketFormAndTicketOtherSerialNumber(settlementNo, billTypeCode, request.getTicketCode(), invoiceType, purchaserNo);
        jsonObject.put("serial_number", serialNumber);
    }
}
