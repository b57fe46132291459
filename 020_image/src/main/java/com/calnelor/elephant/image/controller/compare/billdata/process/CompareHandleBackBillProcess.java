/*
 * Resolves a returned business bill or a single returned image, either by clearing its return
 * marks (handleType 0) or by voiding its invoices remotely and deleting the data (handleType 1).
 * check validates the request, and process then loads the tickets for a bill code, or failing that
 * for an image id, and groups them by back type. The grouped tickets go to allNotBack,
 * singleNotBack, allBack or singleBack. The back branches call checkSapDelete per group and gather
 * deletion targets in shared lists through handleSapDelete. Both outcomes end by publishing a
 * result map to syncOrigBackHandleResultQueue.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.bill.BackOrigEnum;
import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.BackResultEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CommitStatusEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.openapi.entity.TicketBackResultEntity;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiWilmarSettings;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.HandleBackBillRequest;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.expand.OpenapiService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 业务单退回处理
 */
@Service
public class CompareHandleBackBillProcess extends AbstractProcess<HandleBackBillRequest, Integer> {

    @Autowired
    private CompareBaseBillService baseBillService;

    @Autowired
    private CompareImageService imageService;

    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    @Autowired
    private CompareTicketService ticketService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Autowired
    private OpenapiService openapiService;

    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;

    @Autowired
    private OpenapiWilmarSettings openapiWilmarSettings;

    /**
     * Runs the parent checks first, then accepts only handleType values equal to
     * Constants.NUMBER_ZERO or NUMBER_ONE; any other value is rejected before process runs, so
     * process never has to handle a third type.
     */
    @Override
    protected void check(HandleBackBillRequest request) throws ValidationException {
        super.check(request);
        this.checkEmpty(request.getHandleType(),"handleType不能为空!");
        if (!Constants.NUMBER_ZERO.equals(request.getHandleType()) && !Constants.NUMBER_ONE.equals(request.getHandleType())) {
            throw new ValidationException("handleType传参不合法：0-无需退回，1-退回");
        }
    }

    @Override
    protected CommonResponse<Integer> process(HandleBackBillRequest request) throws RuntimeException {
        // The user context supplies the tenant id used in every query below; sendNotBackMap and
        // sendBackMap read it again later for the tenantCode header, which relies on this null
        // check having passed.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        Long tenantId = authorizedUser.getTenantId();

        // A bill code takes priority: when both billCode and imageId are set, only the bill path
        // runs and imageId is ignored.
        if (ValidatorUtil.isNotEmpty(request.getBillCode())) {
            BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, request.getBillCode());
            if (null == billEntity) {
                return CommonResponse.failed("没有找到业务单数据");
            }
            //获取业务单下所有单证
            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, request.getBillCode());
            if (ValidatorUtil.isEmpty(ticketEntityList)) {
                return CommonResponse.failed("没有找到单证数据，请检查");
            }
            // Grouping is done on the raw back type of every ticket in the bill, with no
            // filtering, so the all* handlers may receive a DEFAULT group; they match none of its
            // branches and only run the common per-ticket step for it.
            Map<Integer, List<TicketEntity>> ticketMap = ticketEntityList.stream().collect(Collectors.groupingBy(TicketEntity::getBackType));

            if (Constants.NUMBER_ZERO.equals(request.getHandleType())) {
                return allNotBack(tenantId, request.getBillCode(), billEntity, ticketMap);
            } else if (Constants.NUMBER_ONE.equals(request.getHandleType())) {
                return allBack(tenantId, request.getBillCode(), billEntity, ticketMap);
            }
        } else if (ValidatorUtil.isNotEmpty(request.getImageId())) {
            // The image must exist for the tenant before its tickets are fetched; the ticket
            // lookup itself takes only the image id, not the tenant.
            List<ImageEntity> imageEntityList = imageService.selectImages(tenantId, Arrays.asList(request.getImageId()));
            if (CollectionUtils.isEmpty(imageEntityList)) {
                return CommonResponse.failed("没有找到单证数据，请检查");
            }
            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageID(request.getImageId() );
            if (ValidatorUtil.isEmpty(ticketEntityList)) {
                return CommonResponse.failed("没有找到单证数据，请检查");
            }
            // Tickets returned by selectIsExistSalesListAndAttch for the same image are appended,
            // so they are grouped and handled together with the image's own tickets.
            List<TicketEntity> salesList = billImageTicketService.selectIsExistSalesListAndAttch(tenantId, Arrays.asList(request.getImageId()));
            if (ValidatorUtil.isNotEmpty(salesList)){
                ticketEntityList.addAll(salesList);
            }
            // Unlike the bill path, tickets with an empty or DEFAULT back type are dropped here,
            // so only tickets carrying a real return are handled; if none remain the map is empty
            // and the single* handlers simply succeed with nothing done.
            Map<Integer, List<TicketEntity>> ticketMap = ticketEntityList.stream()
                    .filter(r -> ValidatorUtil.isNotEmpty(r.getBackType()) && !BackTypeEnum.DEFAULT.getCode().equals(r.getBackType()))
                    .collect(Collectors.groupingBy(TicketEntity::getBackType));
            if (Constants.NUMBER_ZERO.equals(request.getHandleType())) {
                return singleNotBack(tenantId, ticketMap);
            } else if (Constants.NUMBER_ONE.equals(request.getHandleType())) {
                return singleBack(tenantId, ticketMap);
            }
        }
        // Reached when neither billCode nor imageId is set.
        return CommonResponse.failed("业务单号或影像ID参数不能为空.");
    }

    /**
     * Clears the return marks on every ticket of the bill and resets each updated ticket's image.
     * A single updateTicket map is reused for all groups, so a key added for one group
     * (ticket_check_status or back_reason) stays in it for every group processed after it in map
     * iteration order. One-element arrays hold values that the lambdas must change, since captured
     * locals must be effectively final.
     */
    private CommonResponse allNotBack(Long tenantId, String billCode, BaseBillEntity billEntity, Map<Integer, List<TicketEntity>> ticketMap) {

        Map<String, Object> updateTicket = Maps.newHashMap();
        updateTicket.put("back_status", YesOrNoEnum.NO.getCode());
        updateTicket.put("back_type", BackTypeEnum.DEFAULT.getCode());
        updateTicket.put("back_user", "");
        updateTicket.put("back_remark", "");

        List<TicketBackResultEntity> purchaserList = Lists.newArrayList();
        Integer[] backOrig = {null};
        ticketMap.entrySet().forEach(r -> {
            // Reset per group: it stays null for VERIFY_BACK, so updateImage then leaves the
            // image's return reason unset.
            Integer[] returnReason = {null};
            if (BackTypeEnum.VERIFY_BACK.getCode().equals(r.getKey())) {
                updateTicket.put("ticket_check_status", BillCheckStatusEnum.TO_BE_SUBMIT.getCode());
            } else if (BackTypeEnum.AUDIT_REJECT.getCode().equals(r.getKey())) {
                returnReason[0] = BackReasonEnum.DEFAULT.getCode();
                updateTicket.put("back_reason", BackReasonEnum.DEFAULT.getCode());
                // Recording backOrig marks that an audit-reject group was seen, which later forces
                // a queue message even when purchaserList is empty; the origin code selects which
                // remote handler is told the result, with "1" passed as its result argument.
                backOrig[0] = billEntity.getBackOrig();
                if (BackOrigEnum.ORIG_1.getCode().equals(billEntity.getBackOrig())) {
                    openapiWilmarUtils.origBackEpmHandleResult(tenantId, billCode, Constants.NUMBER_ONE.toString());
                } else if (BackOrigEnum.ORIG_2.getCode().equals(billEntity.getBackOrig())) {
                    openapiWilmarUtils.origBackMkHandleResult(tenantId, billCode, Constants.NUMBER_ONE.toString());
                } else {
                    logger.info("没有找到审核退回来源,单据号：{}", billCode);
                }
            } else if (BackTypeEnum.PURCHASE_BACK.getCode().equals(r.getKey())) {
                returnReason[0] = BackReasonEnum.DEFAULT.getCode();
                updateTicket.put("back_reason", BackReasonEnum.DEFAULT.getCode());
                // The purchase-back images are turned into result entities flagged NOT_NEED_BACK,
                // and these become the purchaserList sent on the queue.
                List<Long> purchaserImageIds = r.getValue().stream().map(l -> l.getImageId()).collect(Collectors.toList());
                if (ValidatorUtil.isNotEmpty(purchaserImageIds)) {
                    purchaserList.addAll(openapiService.setTicketBackResultEntity(tenantId, purchaserImageIds, BackResultEnum.NOT_NEED_BACK.getCode()));
                }
            }

            r.getValue().stream().forEach(l -> {
                // The image reset only follows a ticket update that reported at least one changed
                // row, so a ticket that no longer matches leaves its image untouched.
                Integer count = ticketService.updateTicketByParam(l.getId(), EntityMeta.CompareTicket.code(), updateTicket);
                if (count > 0) {
                    updateImage(l.getImageId(), returnReason[0]);
                }
            });
        });
        // No message is sent when there were no purchase-back results and no audit-reject group;
        // for example a bill with only VERIFY_BACK tickets just updates rows and returns success.
        if (ValidatorUtil.isNotEmpty(purchaserList) || null != backOrig[0]) {
            sendNotBackMap(tenantId, billCode, purchaserList, backOrig[0], "all");
        }
        return CommonResponse.ok("成功");

    }

    /**
     * Image-level variant of allNotBack with no audit-reject branch, so the message never carries
     * backOrig. It shares the same reused update map and per-group returnReason rules.
     */
    private CommonResponse singleNotBack(Long tenantId, Map<Integer, List<TicketEntity>> ticketMap) {
        Map<String, Object> updateTicket = Maps.newHashMap();
        updateTicket.put("back_status", YesOrNoEnum.NO.getCode());
        updateTicket.put("back_type", BackTypeEnum.DEFAULT.getCode());
        updateTicket.put("back_user", "");
        updateTicket.put("back_remark", "");

        List<TicketBackResultEntity> purchaserList = Lists.newArrayList();
        String[] billCode = {""};
        ticketMap.entrySet().forEach(r -> {
            // The bill code is taken from the first ticket of each group, so after the loop it
            // holds the bill code of the last group visited.
            billCode[0] = r.getValue().get(0).getBillCode();
            Integer[] returnReason = {null};
            if (BackTypeEnum.VERIFY_BACK.getCode().equals(r.getKey())) {
                updateTicket.put("ticket_check_status", BillCheckStatusEnum.TO_BE_SUBMIT.getCode());
            } else if (BackTypeEnum.PURCHASE_BACK.getCode().equals(r.getKey())) {
                returnReason[0] = BackReasonEnum.DEFAULT.getCode();
                updateTicket.put("back_reason", BackReasonEnum.DEFAULT.getCode());
                List<Long> purchaserImageIds = r.getValue().stream().map(l -> l.getImageId()).collect(Collectors.toList());
                if (ValidatorUtil.isNotEmpty(purchaserImageIds)) {
                    purchaserList.addAll(openapiService.setTicketBackResultEntity(tenantId, purchaserImageIds, BackResultEnum.NOT_NEED_BACK.getCode()));
                }
            }
            r.getValue().stream().forEach(l -> {
                Integer count = ticketService.updateTicketByParam(l.getId(), EntityMeta.CompareTicket.code(), updateTicket);
                if (count > 0) {
                    updateImage(l.getImageId(), returnReason[0]);
                }
            });
        });
        // Only purchase-back results trigger a message here; clearing verify-back tickets alone
        // sends nothing.
        if (ValidatorUtil.isNotEmpty(purchaserList)) {
            sendNotBackMap(tenantId, billCode[0], purchaserList, null, "single");
        }
        return CommonResponse.ok("成功");
    }

    /**
     * 发送单证无需退回专票退回信息
     *
     * @param tenantId
     * @param purchaserList
     * @param backOrig
     * @param allOrSingle
     */
    private void sendNotBackMap(Long tenantId, String billCode, List<TicketBackResultEntity> purchaserList, Integer backOrig, String allOrSingle) {

        // handleType 0 tells the consumer this is a not-back result; isAllOrSingle is "all" or
        // "single" according to the caller.
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("purchaserList", purchaserList);
        paramMap.put("backOrig", backOrig);
        paramMap.put("tenantId", tenantId);
        paramMap.put("billCode", billCode);
        paramMap.put("handleType", Constants.NUMBER_ZERO);
        paramMap.put("isAllOrSingle", allOrSingle);

        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", UserInfoHolder.get().getTenantCode());
        rabbitmqUtils.sendByDirectExchange("syncOrigBackHandleResultQueue", paramMap, headers);
    }

    /**
     * Voids the bill's invoices group by group, then deletes either the whole bill or, on partial
     * failure, only what was voided. buffer gathers fatal messages, errorList gathers per-invoice
     * failures, and the other lists gather targets for the queue message. A return inside the
     * forEach lambda ends only the current group.
     */
    private CommonResponse allBack(Long tenantId, String billCode, BaseBillEntity billEntity, Map<Integer, List<TicketEntity>> ticketMap) {
        StringBuffer buffer = new StringBuffer();
        List<String> errorList = Lists.newArrayList();

        List<String> sharepointDeleteList = Lists.newArrayList();
        List<String> sharepointOrigList = Lists.newArrayList();
        List<Map<String, Object>> empList = Lists.newArrayList();
        List<TicketBackResultEntity> purchaserList = Lists.newArrayList();
        List<Long> deleteImageIds = Lists.newArrayList();
        ticketMap.entrySet().forEach(r -> {
            if (BackTypeEnum.VERIFY_BACK.getCode().equals(r.getKey())) {
                //查验退回校验是否单证提交sap
                List<Long> purchaserImageIds = r.getValue().stream().filter(l -> ValidatorUtil.isNotEmpty(l.getCommitStatus()) && CommitStatusEnum.YES.getCode().equals(l.getCommitStatus())).map(l -> l.getImageId()).collect(Collectors.toList());
                //推送sap作废
                JSONObject sapResponse = checkSapDelete(tenantId, billCode, purchaserImageIds);
                // The first handleSapDelete overload is used, which appends to the shared
                // deleteImageIds list, so the ids voided here are kept for a later partial delete.
                handleSapDelete(tenantId, buffer, errorList, deleteImageIds, sharepointDeleteList, purchaserList, r, sapResponse);

            } else if (BackTypeEnum.AUDIT_REJECT.getCode().equals(r.getKey())) {
                //审核退回判断单证影像是否调用过sap
                List<Long> imageIds = r.getValue().stream().map(l -> l.getImageId()).collect(Collectors.toList());
                //推送sap作废
                JSONObject sapResponse = checkSapDelete(tenantId, billCode, imageIds);
                // A message means the void call failed as a whole; returning here skips the rest
                // of this group, including the attachment and sales-list step at the bottom of the
                // loop.
                if (null != sapResponse) {
                    if (ValidatorUtil.isNotEmpty(sapResponse.getString("message"))) {
                        buffer.append(sapResponse.getString("message"));
                        return;
                    } else {
                        if (ValidatorUtil.isNotEmpty(sapResponse.getJSONArray("deleteList")) && sapResponse.getJSONArray("deleteList").size() > 0) {
                            List<String> deleteList = (List) sapResponse.getJSONArray("deleteList");
                            // Tickets are matched by the key invoiceNo + "_" + invoiceCode, built
                            // the same way as the deleteList keys in checkSapDelete; for example a
                            // ticket with number 123 and code 456 is voided only if deleteList
                            // contains "123_456".
                            deleteImageIds.addAll(r.getValue().stream().filter(l -> deleteList.contains(StringHelp.safeToString(l.getInvoiceNo()) + "_" + StringHelp.safeToString(l.getInvoiceCode()))).map(l -> l.getImageId()).collect(Collectors.toList()));
                            if (ValidatorUtil.isNotEmpty(deleteImageIds)) {
                                // The bill's back reason decides the follow-up. REASON_1 and
                                // REASON_2 queue the local file paths of every image in the group,
                                // not just the voided ones, through sharepointOrigList. REASON_3
                                // queues delete info for deleteImageIds. Any other reason adds
                                // neither.
                                if (BackReasonEnum.REASON_1.getCode().equals(billEntity.getBackReason()) || BackReasonEnum.REASON_2.getCode().equals(billEntity.getBackReason())) {
                                    //重新拆分orig
                                    sharepointOrigList.addAll(getImageFileLocalUrl(tenantId, imageIds));
                                } else if (BackReasonEnum.REASON_3.getCode().equals(billEntity.getBackReason())) {
                                    //重新外识别
                                    sharepointDeleteList.addAll(openapiService.packageSharePointDeleteInfo(tenantId, deleteImageIds));
                                }
                                // deleteImageIds is shared across groups, so these calls receive
                                // the ids voided in earlier groups as well as this one.
                                purchaserList.addAll(openapiService.setTicketBackResultEntity(tenantId, deleteImageIds, BackResultEnum.DELETE.getCode()));
                                empList.addAll(openapiService.pushBillImageStructInfoEMP(tenantId, deleteImageIds, YesOrNoEnum.NO.getCode()));
                            }
                        }
                        if (ValidatorUtil.isNotEmpty(sapResponse.getJSONArray("errorList")) && sapResponse.getJSONArray("errorList").size() > 0) {
                            errorList.addAll((List) sapResponse.getJSONArray("errorList"));
                        }
                    }
                }

            } else if (BackTypeEnum.PURCHASE_BACK.getCode().equals(r.getKey())) {
                //采购退回判断单证是否调用过sap
                List<Long> imageIds = r.getValue().stream().map(l -> l.getImageId()).collect(Collectors.toList());
                //推送sap作废
                JSONObject sapResponse = checkSapDelete(tenantId, billCode, imageIds);
                handleSapDelete(tenantId, buffer, errorList, deleteImageIds, sharepointDeleteList, purchaserList, r, sapResponse);

            }
            // Attachment and sales-list tickets are always added to the deletion ids, whether or
            // not they were voided, unless an earlier return skipped this group.
            deleteImageIds.addAll(r.getValue().stream().filter(l -> EntityMeta.CompareTicketAttachment.code().equals(l.getTicketCode()) || EntityMeta.CompareTicketSalesList.code().equals(l.getTicketCode())).map(l -> l.getImageId()).collect(Collectors.toList()));

        });
        // A fatal message wins only when no per-invoice error exists; if both exist, the error
        // branch below is taken and the buffer text is not returned.
        if (buffer.toString().length() > 0 && errorList.size() == 0) {
            return CommonResponse.from(CommonResponse.Fail, buffer.toString(), errorList);
        }
        if (errorList.size() > 0) {
            // On partial failure only the collected ids are deleted and no queue message is sent.
            // For example, if three invoices were sent, two came back successful and one failed,
            // the two matched images are removed, the bill itself stays, and the response is
            // "部分删除成功" with one error.
            if (ValidatorUtil.isNotEmpty(deleteImageIds)) {
                billImageTicketService.deleteImageAndTicketByImageIds(tenantId, deleteImageIds);
                return CommonResponse.ok("部分删除成功", errorList);
            } else {
                return CommonResponse.from(CommonResponse.Fail, "删除失败", errorList);
            }
        }
        // Full success removes all of the bill's data, not only the voided images; the message
        // follows only if some list has content.
        billImageTicketService.deleteBillData(tenantId, Arrays.asList(billCode), false);
        if (ValidatorUtil.isNotEmpty(purchaserList) || ValidatorUtil.isNotEmpty(sharepointDeleteList) || ValidatorUtil.isNotEmpty(sharepointOrigList) || ValidatorUtil.isNotEmpty(empList)) {
            sendBackMap(tenantId, billCode, billEntity.getBackOrig(), purchaserList, sharepointDeleteList, sharepointOrigList, empList, "all");
        }

        return CommonResponse.ok("成功", errorList);
    }

    /**
     * Applies one checkSapDelete result to a group. A message is appended to buffer and ends the
     * handling; otherwise tickets whose number_code key is in deleteList are appended to the
     * caller's deleteImageIds, and errorList entries are copied over. Because deleteImageIds may
     * already hold ids from earlier groups, the delete info and DELETE result entities are built
     * from the whole accumulated list. A null response, meaning no images were sent, changes
     * nothing.
     */
    private void handleSapDelete(Long tenantId, StringBuffer buffer, List<String> errorList, List<Long> deleteImageIds, List<String> sharepointDeleteList, List<TicketBackResultEntity> purchaserList,
                                 Map.Entry<Integer, List<TicketEntity>> r, JSONObject sapResponse) {
        if (null != sapResponse) {
            if (ValidatorUtil.isNotEmpty(sapResponse.getString("message"))) {
                buffer.append(sapResponse.getString("message"));
                return;
            } else {
                if (ValidatorUtil.isNotEmpty(sapResponse.getJSONArray("deleteList")) && sapResponse.getJSONArray("deleteList").size() > 0) {
                    List<String> deleteList = (List) sapResponse.getJSONArray("deleteList");
                    deleteImageIds.addAll(r.getValue().stream().filter(l -> deleteList.contains(StringHelp.safeToString(l.getInvoiceNo()) + "_" + StringHelp.safeToString(l.getInvoiceCode()))).map(l -> l.getImageId()).collect(Collectors.toList()));
                    if (ValidatorUtil.isNotEmpty(deleteImageIds)) {
                        sharepointDeleteList.addAll(openapiService.packageSharePointDeleteInfo(tenantId, deleteImageIds));
                        purchaserList.addAll(openapiService.setTicketBackResultEntity(tenantId, deleteImageIds, BackResultEnum.DELETE.getCode()));
                    }
                }
                if (ValidatorUtil.isNotEmpty(sapResponse.getJSONArray("errorList")) && sapResponse.getJSONArray("errorList").size() > 0) {
                    errorList.addAll((List) sapResponse.getJSONArray("errorList"));
                }
            }
        }
    }

    /**
     * Same handling as the overload above, but the matched ids stay in a local list, so delete
     * info and DELETE results cover only this group's voided tickets and the caller keeps no
     * record of them. This overload is told apart from the other by its parameter order.
     */
    private void handleSapDelete(Long tenantId, List<String> sharepointDeleteList, List<TicketBackResultEntity> purchaserList, StringBuffer buffer, List<String> errorList,
                                 Map.Entry<Integer, List<TicketEntity>> r, JSONObject sapResponse) {
        if (null != sapResponse) {
            if (ValidatorUtil.isNotEmpty(sapResponse.getString("message"))) {
                buffer.append(sapResponse.getString("message"));
                return;
            } else {
                if (ValidatorUtil.isNotEmpty(sapResponse.getJSONArray("deleteList")) && sapResponse.getJSONArray("deleteList").size() > 0) {
                    List<String> deleteList = (List) sapResponse.getJSONArray("deleteList");
                    List<Long> deleteImageIds = r.getValue().stream().filter(l -> deleteList.contains(StringHelp.safeToString(l.getInvoiceNo()) + "_" + StringHelp.safeToString(l.getInvoiceCode()))).map(l -> l.getImageId()).collect(Collectors.toList());
                    if (ValidatorUtil.isNotEmpty(deleteImageIds)) {
                        sharepointDeleteList.addAll(openapiService.packageSharePointDeleteInfo(tenantId, deleteImageIds));
                        purchaserList.addAll(openapiService.setTicketBackResultEntity(tenantId, deleteImageIds, BackResultEnum.DELETE.getCode()));
                    }
                }
                if (ValidatorUtil.isNotEmpty(sapResponse.getJSONArray("errorList")) && sapResponse.getJSONArray("errorList").size() > 0) {
                    errorList.addAll((List) sapResponse.getJSONArray("errorList"));
                }
            }
        }
    }

    /**
     * Image-level back. Any per-invoice error fails the whole call with nothing deleted, unlike
     * allBack, which deletes the successful part. Only VERIFY_BACK and PURCHASE_BACK groups are
     * voided; other groups still contribute their image ids for deletion.
     */
    private CommonResponse singleBack(Long tenantId, Map<Integer, List<TicketEntity>> ticketMap) {
        List<String> sharepointDeleteList = Lists.newArrayList();
        List<TicketBackResultEntity> purchaserList = Lists.newArrayList();
        String[] billCode = {""};
        StringBuffer buffer = new StringBuffer();
        List<String> errorList = Lists.newArrayList();
        List<Long> imageIds = Lists.newArrayList();
        ticketMap.entrySet().forEach(r -> {
            billCode[0] = r.getValue().get(0).getBillCode();
            // imageIds grows with every group visited, so it ends up holding every image id in the
            // map, and it is the list deleted on success.
            imageIds.addAll(r.getValue().stream().map(l -> l.getImageId()).collect(Collectors.toList()));
            if (BackTypeEnum.VERIFY_BACK.getCode().equals(r.getKey())) {
                //查验退回校验是否单证提交sap
                List<Long> purchaserImageIds = r.getValue().stream().filter(l -> ValidatorUtil.isNotEmpty(l.getCommitStatus()) && CommitStatusEnum.YES.getCode().equals(l.getCommitStatus())).map(l -> l.getImageId()).collect(Collectors.toList());
                //推送sap作废
                JSONObject sapResponse = checkSapDelete(tenantId, billCode[0], purchaserImageIds);
                handleSapDelete(tenantId, sharepointDeleteList, purchaserList, buffer, errorList, r, sapResponse);

            } else if (BackTypeEnum.PURCHASE_BACK.getCode().equals(r.getKey())) {
                //采购退回判断单证是否调用过sap
                //推送sap作废
                JSONObject sapResponse = checkSapDelete(tenantId, billCode[0], imageIds);
                handleSapDelete(tenantId, sharepointDeleteList, purchaserList, buffer, errorList, r, sapResponse);

            }
        });
        if (buffer.toString().length() > 0 && errorList.size() == 0) {
            return CommonResponse.from(CommonResponse.Fail, buffer.toString(), errorList);
        }
        if (errorList.size() > 0) {
            return CommonResponse.from(CommonResponse.Fail, "删除失败", errorList);
        }
        // Every collected image and its tickets are deleted, including tickets that were never
        // sent for voiding, such as uncommitted verify-back ones.
        billImageTicketService.deleteImageAndTicketByImageIds(tenantId, imageIds);
        if (ValidatorUtil.isNotEmpty(purchaserList) || ValidatorUtil.isNotEmpty(sharepointDeleteList)) {
            // The single variant sends no backOrig, orig list or EMP list, so those keys carry
            // null values.
            sendBackMap(tenantId, billCode[0], null, purchaserList, sharepointDeleteList, null, null, "single");
        }

        return CommonResponse.ok("成功", errorList);
    }

    /**
     * 发送退回审核结果
     *
     * @param tenantId
     * @param backOrig
     * @param purchaserList
     * @param sharepointDeleteList
     * @param sharepointOrigList
     * @param empList
     * @param isAllOrSingle        all 整单退回， single 单张单证退回
     */
    private void sendBackMap(Long tenantId, String billCode, Integer backOrig, List<TicketBackResultEntity> purchaserList, List<String> sharepointDeleteList,
                             List<String> sharepointOrigList, List<Map<String, Object>> empList, String isAllOrSingle) {

        // handleType 1 marks a back result for the consumer; the same queue as sendNotBackMap is
        // used, so the consumer distinguishes the two by this field.
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("backOrig", backOrig);
        paramMap.put("tenantId", tenantId);
        paramMap.put("billCode", billCode);
        paramMap.put("handleType", Constants.NUMBER_ONE);
        paramMap.put("isAllOrSingle", isAllOrSingle);

        paramMap.put("sharepointDeleteList", sharepointDeleteList);
        paramMap.put("sharepointOrigList", sharepointOrigList);
        paramMap.put("empList", empList);

        paramMap.put("purchaserList", purchaserList);
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", UserInfoHolder.get().getTenantCode());
        rabbitmqUtils.sendByDirectExchange("syncOrigBackHandleResultQueue", paramMap, headers);
    }

    /**
     * 判断单证是否调用过sap
     *
     * @param tenantId
     * @param billCode
     * @param imageIds
     * @return
     */
    private JSONObject checkSapDelete(Long tenantId, String billCode, List<Long> imageIds) {
        // No images means nothing to void; callers treat the null result as "nothing happened"
        // rather than as an error.
        if (ValidatorUtil.isEmpty(imageIds)) {
            return null;
        }
        // The result carries either a single "message" key for a failure of the whole call, or
        // "deleteList" and "errorList" keys; callers check message first.
        JSONObject result = new JSONObject();
        //获取作废参数
        Map<String, Object> sapMap = openapiService.pushBillTicketInfoSAP(tenantId, billCode, imageIds, "03");
        if (null == sapMap || sapMap.size() == 0) {
            result.put("message", "查询发票结构数据为空，参数：" + JSONObject.toJSONString(imageIds));
            return result;
        }
        //通知sap作废接口
        String response = openapiWilmarUtils.syncBillTicketInfoForSAP(tenantId, billCode, sapMap);
        // The raw response must exist and contain the text "code" before it is parsed; otherwise
        // the raw text is put into the message.
        if (ValidatorUtil.isEmpty(response) || !response.contains("code")) {
            result.put("message", "通知SAP作废调用接口返回错误：" + response);
            return result;
        }
        JSONObject json = JSONObject.parseObject(response);
        // The call counts as accepted only when code equals 1 and a non-empty "result" string is
        // present; that string is itself JSON and is parsed again below.
        if (null == json || ValidatorUtil.isEmpty(json.getInteger("code")) || !json.getInteger("code").equals(1) || ValidatorUtil.isEmpty(json.getString("result"))) {
            result.put("message", "通知SAP作废调用接口返回错误：" + response);
            return result;
        }
        JSONObject sapResult = JSONObject.parseObject(json.getString("result"));
        if (null == sapResult || sapResult.size() == 0 || ValidatorUtil.isEmpty(sapResult.getString("IT_IMPORT"))) {
            result.put("message", "通知SAP作废调用接口返回错误：" + response);
            return result;
        }
        // IT_IMPORT is a JSON array string holding one row per invoice; an empty array is treated
        // as an error, not as "nothing to void".
        JSONArray importArr = JSONArray.parseArray(sapResult.getString("IT_IMPORT"));
        if (null == importArr || importArr.size() == 0) {
            result.put("message", "通知SAP作废调用接口返回错误：" + response);
            return result;
        }
        List<String> deleteList = Lists.newArrayList();

        List<String> errorList = Lists.newArrayList();
        for (int i = 0; i < importArr.size(); i++) {
            JSONObject jsonObject = importArr.getJSONObject(i);
            // Only rows with RTYPE "S" count as voided and become ZFPBH_ZFPPH keys; every other
            // row becomes a readable error line built from RMSG, ZFPBH and LIFNR.
            if (ValidatorUtil.isNotEmpty(jsonObject.getString("RTYPE")) && "S".equals(jsonObject.getString("RTYPE"))) {
                //单号_代码 首全匹配,仅判断作废成功的
                deleteList.add(jsonObject.getString("ZFPBH") + "_" + jsonObject.getString("ZFPPH"));
            } else {
                errorList.add(jsonObject.getString("RMSG") + "【号码：" + jsonObject.getString("ZFPBH") + ",代码：" + jsonObject.getString("LIFNR") + "】");
            }
        }
        result.put("deleteList", deleteList);
        result.put("errorList", errorList);
        return result;

    }

    /**
     * Returns local file paths relative to the configured image URL prefix; String.replace removes
     * every occurrence of the prefix, so with prefix "/files/" the path "/files/a/b.pdf" becomes
     * "a/b.pdf". An empty lookup yields an empty list.
     */
    private List<String> getImageFileLocalUrl(Long tenantId, List<Long> imageIds) {
        List<ImageEntity> imageEntityList = imageService.selectImages(tenantId, imageIds);
        if (CollectionUtils.isEmpty(imageEntityList)) {
            return new ArrayList<>();
        }
        return imageEntityList.stream().map(r -> r.getFileUrlLocal().replace(openapiWilmarSettings.getImageUrlPrefix(),"")).collect(Collectors.toList());
    }

    /**
     * Builds a partial ImageEntity that resets return status, type and remark, so the image no
     * longer shows as returned. The return reason is set only when the caller passes a non-null
     * reason, and only the DEFAULT reason is ever written, whatever value is passed. Otherwise the
     * field stays null, and whether that leaves the stored reason unchanged depends on
     * updateImageSelective.
     */
    private void updateImage(Long imageId, Integer returnReason) {
        ImageEntity entity = new ImageEntity();
        entity.setReturnStatus(BackTypeEnum.DEFAULT.getCode());
        if (null != returnReason) {
            entity.setReturnReason(BackReasonEnum.DEFAULT.getCode());
        }
        entity.setReturnType(BackTypeEnum.DEFAULT.getCode());
        entity.setReturnRemark("");
        entity.setId(imageId);
        imageService.updateImageSelective(entity);
    }

}
