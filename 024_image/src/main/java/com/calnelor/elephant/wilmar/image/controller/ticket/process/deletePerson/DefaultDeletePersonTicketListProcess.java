/*
 * Deletes a user's tickets from the personal ticket pool. process rejects the request unless every
 * requested id is non-public, then gets deletable image and ticket ids from billImageTicketService
 * and reloads their ticket rows. Uncommitted rows, and committed rows that were purchase-returned
 * for reason 3, are deleted one at a time; other rows are counted as blocked. For committed rows
 * it first calls SAP through checkSapDelete, then gathers SharePoint and purchaser-reset data in
 * parallel and queues them on RabbitMQ. SAP problems build up in a shared buffer and errorList,
 * which decide the final response over the success summary.
 */
package com.calnelor.elephant.wilmar.image.controller.ticket.process.deletePerson;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.BackResultEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.openapi.OpenapiImageUtils;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.openapi.entity.TicketBackResultEntity;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.DeleteTicketListRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketSerialNumberService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.enums.BackTypeEnum;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.OpenapiService;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 个人单证池删除
 */
@Dispatch(isDefault = true)
@Service
public class DefaultDeletePersonTicketListProcess
        extends AbstractProcess<DeleteTicketListRequest, Boolean> {

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private TicketService ticketService;

    @Autowired
    private ImageService imageService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private OpenapiService openapiService;

    @Autowired
    private OpenapiImageUtils openapiImageUtils;

    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;

    @Autowired
    private ExecutorService imageThreadPool;

    @Autowired
    private TicketSerialNumberService ticketSerialNumberService;

    @Override
    protected void check(DeleteTicketListRequest request) throws ValidationException {
        super.check(request);
        // ticketIds
        if (ValidatorUtil.isEmpty(request.getTicketIds())) {
            throw new ValidationException("单证ID集合【ticketIds】不能为空");
        }
        if (ValidatorUtil.isEmpty(request.getTicketCode())) {
            throw new ValidationException("单证code【ticketCode】不能为空");
        }
    }

    @Override
    protected CommonResponse process(DeleteTicketListRequest request) throws RuntimeException {
        // Reads the user bound to the current request; without one, the tenant id that every query
        // below needs is unavailable.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        //验证是否为个人单证池
        long count = request.getTicketIds().stream().filter(r -> YesOrNoEnum.NO.getCode().equals(Integer.parseInt(ticketService.selectByTicketCode(request.getTicketCode(), r).get("is_public").toString()))).count();
        // The count above runs one selectByTicketCode lookup per id and keeps the ids whose
        // is_public value, parsed with Integer.parseInt, equals YesOrNoEnum.NO.
        logger.info("查询到的个人单证池中的数据" + count);
        // Either all ids are personal or nothing is deleted. For example, 5 ids with 2 public ones
        // give "5条记录中存在2条非个人单证池数据".
        if (count != request.getTicketIds().size()) {
            String message = String.format("删除失败,存在非个人单证池数据, %d条记录中存在%d条非个人单证池数据! ",
                    request.getTicketIds().size(), request.getTicketIds().size() - count);
            //存在非个人单证池的数据
            return CommonResponse.failed(message);
        }
        Long tenantId = authorizedUser.getTenantId();
        //记录已删除的条数
        AtomicInteger deleteTicket = new AtomicInteger();

        //查询单证
        Map<String, List<Long>> resultMap = billImageTicketService.deleteTicketData(authorizedUser.getTenantId(), request.getTicketIds(), request.getTicketCode());
        //获取需要删除的imageId和ticketId集合
        List<Long> imageIds = resultMap.get("imageIds");
        // The map keys are fixed strings, and either list may be null. Only ticketIds gates the
        // early return, while imageIds drives the deletion.
        List<Long> ticketIds = resultMap.get("ticketIds");
        logger.info("查询可以删除的基础数据 " + resultMap.toString());
        // Returns before anything is changed when nothing is deletable.
        if (CollectionUtils.isEmpty(ticketIds)) {
            return CommonResponse.failed("没有找到可操作的数据");
        }

        //记录“已提交，不可删除”的数量
        long sentAndNotBack = 0;
        //记录因为信息复核不可删除的
        long backAndModify = 0;
        //错误集
        List<String> errorList = Lists.newArrayList();
        //提示语
        StringBuffer buffer = new StringBuffer();
        // With no imageIds, no row is deleted and the summary below reports 0 deleted.
        if (!CollectionUtils.isEmpty(imageIds)) {
            // Loads full ticket rows so that commit, back status, back type and back reason can be
            // checked.
            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
            logger.info("获取到的ticketEntityList" + ticketEntityList.toString());
            if (ValidatorUtil.isEmpty(ticketEntityList)) {
                return CommonResponse.failed("没有找到单证数据，请检查");
            }

            //统计已提交不可删除的
            sentAndNotBack = ticketEntityList.stream()
                    .filter(r -> YesOrNoEnum.YES.getCode().equals(r.getIsCommit()) && YesOrNoEnum.NO.getCode().equals(r.getBackStatus()))
                    .count();
            //统计因为信息复核不可删除的
            backAndModify = ticketEntityList.stream()
                    .filter(r -> YesOrNoEnum.YES.getCode().equals(r.getBackStatus()) && BackReasonEnum.REASON_4.getCode().equals(r.getBackReason()))
                    .count();

            //只保留购方退回（原因3）的已提交数据或未提交的数据
            ticketEntityList = ticketEntityList.stream().filter(
                    r -> (ValidatorUtil.isNotEmpty(r.getBackType()) && BackTypeEnum.PURCHASE_BACK.getCode().equals(r.getBackType()) && YesOrNoEnum.YES.getCode().equals(r.getIsCommit()) && YesOrNoEnum.YES.getCode().equals(r.getBackStatus()) && BackReasonEnum.REASON_3.getCode().equals(r.getBackReason()))
                            || (ValidatorUtil.isNotEmpty(r.getIsCommit()) && YesOrNoEnum.NO.getCode().equals(r.getIsCommit()))
            ).collect(Collectors.toList());

            // At this point the list holds only uncommitted rows, plus committed rows with a
            // purchase-back type, back status YES and reason 3. Rows counted as blocked above drop
            // out here, and so do any other committed rows, without being counted.
            logger.info("过滤后的ticketEntityList" + ticketEntityList.toString());
            // Each ticket is handled on its own, with its own SAP call, deletion and queue
            // message, so one ticket's SAP failure does not stop the others from being deleted.
            ticketEntityList.forEach(r -> {
                // Falls back to an empty string so the queued map never holds a null billCode.
                String billCode = "";
                if (ValidatorUtil.isNotEmpty(r.getBillCode())) {
                    billCode = r.getBillCode();
                }

                //需要通知sharepoint删除的数据
                List<String> sharepointDeleteList = Lists.newArrayList();
                //需要原单位重置的数据
                List<TicketBackResultEntity> purchaserList = Lists.newArrayList();

                //已提交的
                if (YesOrNoEnum.YES.getCode().equals(r.getIsCommit())) {

                    // For a committed ticket this calls SAP and fills the two lists. If SAP
                    // reports a problem, it adds to buffer or errorList and leaves both lists
                    // empty, and the deletion below still runs.
                    deletePurchaserAndSharepoint(tenantId, sharepointDeleteList, purchaserList, Arrays.asList(r.getImageId()), buffer, errorList);

                    logger.info("sharepointDeleteList:" + sharepointDeleteList.toString());
                    logger.info("purchaserList:" + purchaserList.toString());
                }

                //删除数据
                //删除图片和删除单证
                boolean deleted = billImageTicketService.deleteImageAndTicketByImageIds(authorizedUser.getTenantId(), Arrays.asList(r.getImageId()));
                // Only successful deletions are counted. The serial number is released only for
                // those, so a failed delete keeps its number.
                if (deleted) {
                    deleteTicket.getAndIncrement();
                    //删除使用的流水号
                    if (ValidatorUtil.isNotEmpty(r.getSerialNumber())) {
                        ticketSerialNumberService.deleteSerialNumber(tenantId, r.getSerialNumber());
                    }
                }

                //发送消息体
                if (ValidatorUtil.isNotEmpty(purchaserList) || ValidatorUtil.isNotEmpty(sharepointDeleteList)) {
                    // A message is sent only when at least one list was filled, which happens only
                    // for committed tickets whose SAP step did not return early. backOrig,
                    // sharepointOrigList and empList are sent as null.
                    sendBackMap(tenantId, billCode, null, purchaserList, sharepointDeleteList, null, null, "single");
                }

            });

        }
        logger.info("deleteTicket: " + deleteTicket);
        StringBuilder sb = new StringBuilder();
        // For example, 10 selected with 7 deleted, 2 blocked as committed and 1 blocked for review
        // builds "共勾选10条，其中7条删除成功，2条因为成功提交不可删除，1条因为信息复核不可删除".
        String message = String.format("共勾选%d条，其中%d条删除成功", request.getTicketIds().size(), deleteTicket.get());
        sb.append(message);

        if (sentAndNotBack > 0) {
            String sent = String.format("，%d条因为成功提交不可删除", sentAndNotBack);
            sb.append(sent);
        }

        if (backAndModify > 0) {
            String sent = String.format("，%d条因为信息复核不可删除", backAndModify);
            sb.append(sent);
        }

        //成功的单证存在sap通知失败的情况 返回信息给前端提示
        if (buffer.toString().length() > 0 && errorList.size() == 0) {
            // Used when SAP gave only plain messages: the response fails with the joined buffer
            // text as its message, and the summary is dropped.
            return CommonResponse.from(CommonResponse.Fail, buffer.toString(), errorList);
        }
        // Any per-row SAP errors win over buffer messages and return a generic failure that
        // carries the error list.
        if (errorList.size() > 0) {
            return CommonResponse.from(CommonResponse.Fail, "删除失败", errorList);
        }

        // Success is returned only when no SAP message or error was collected, even if some rows
        // were blocked or not deleted.
        return CommonResponse.ok(sb.toString(), true);
    }

    /**
     * @return void
     * @Description 通知sap作废，并收集需要通知sharepoint删除及原单位重置的数据
     * @Param sharepointDeleteList:需要通知sharepoint删除的数据
     * purchaserList:需要原单位重置的数据
     * imageIds:已提交的图片数据集
     **/
    private void deletePurchaserAndSharepoint(Long tenantId, List<String> sharepointDeleteList,
                                              List<TicketBackResultEntity> purchaserList, List<Long> imageIds, StringBuffer buffer, List<String> errorList) {

        // Looks the ticket up again by image id and uses only the first row. The caller passes a
        // single image id.
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        //在单证未找到的情况下不做任何操作
        if (ValidatorUtil.isEmpty(ticketEntityList)) {
            return;
        }
        TicketEntity ticketEntity = ticketEntityList.get(0);

        //通知sap的返回结果
        JSONObject sapResponse = null;
        // SAP is contacted only when the ticket has a serial number. Invoices need
        // whetherHaveSendSap to be true, forms and other tickets are always contacted, and any
        // other ticket code skips SAP.
        if (ValidatorUtil.isNotEmpty(ticketEntity.getSerialNumber())) {
            //判断发票是否已经上送过sap
            if ("ticketInvoice".equals(ticketEntity.getTicketCode()) && whetherHaveSendSap(tenantId, ticketEntity.getSerialNumber())) {
                sapResponse = checkSapDelete(tenantId, ticketEntity.getSerialNumber(), imageIds);
            }

            //表单和单据在有流水号的情况下通知sap已作废
            if (Arrays.asList("ticketForm", "ticketOther").contains(ticketEntity.getTicketCode())) {
                sapResponse = checkSapDelete(tenantId, ticketEntity.getSerialNumber(), imageIds);
            }
        }
        // A message from checkSapDelete is checked before errorList. Either one returns early, so
        // no SharePoint or purchaser data is gathered for this ticket.
        if (null != sapResponse) {
            if (ValidatorUtil.isNotEmpty(sapResponse.getString("message"))) {
                buffer.append(sapResponse.getString("message"));
                return;
            } else if (ValidatorUtil.isNotEmpty(sapResponse.getJSONArray("errorList")) && sapResponse.getJSONArray("errorList").size() > 0) {
                errorList.addAll(sapResponse.getJSONArray("errorList").toJavaList(String.class));
                return;
            }
        }

        // The two lookups run at the same time on imageThreadPool, and each fills a different
        // caller-owned list.
        List<CompletableFuture> futures = new ArrayList<>();
        //需要通知sharepoint删除的数据
        futures.add(CompletableFuture.runAsync(() -> sharepointDeleteList.addAll(openapiService.packageSharePointDeleteInfo(tenantId, imageIds)), imageThreadPool));

        //需要原单位重置的数据
        futures.add(CompletableFuture.runAsync(() -> purchaserList.addAll(openapiService.setTicketBackResultEntity(tenantId, imageIds, BackResultEnum.DELETE.getCode())), imageThreadPool));

        // Blocks until both tasks finish, so the caller sees filled lists. A failure in either
        // task comes out of join as a CompletionException.
        CompletableFuture.allOf(futures.toArray((new CompletableFuture[futures.size()]))).join();
    }

    /**
     * Packs the reset data into a map and sends it over a direct exchange to
     * syncOrigBackHandleResultQueue, leaving the queue's consumer to act on it.
     */
    private void sendBackMap(Long tenantId, String billCode, Integer backOrig,
                             List<TicketBackResultEntity> purchaserList, List<String> sharepointDeleteList, List<String> sharepointOrigList, List<Map<String, Object>> empList, String isAllOrSingle) {
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("backOrig", backOrig);
        paramMap.put("tenantId", tenantId);
        paramMap.put("billCode", billCode);
        //重置
        paramMap.put("handleType", Constants.NUMBER_ONE);
        paramMap.put("isAllOrSingle", isAllOrSingle);
        paramMap.put("sharepointDeleteList", sharepointDeleteList);
        paramMap.put("sharepointOrigList", sharepointOrigList);
        paramMap.put("empList", empList);
        paramMap.put("purchaserList", purchaserList);
        //发送至队列
        rabbitmqUtils.sendByDirectExchange("syncOrigBackHandleResultQueue", paramMap);
    }

    /**
     * Returns null for empty imageIds. Otherwise it returns a JSON object holding either a single
     * "message", when a call or parse step fails, or "deleteList" and "errorList" built from SAP's
     * IT_IMPORT rows.
     */
    private JSONObject checkSapDelete(Long tenantId, String serialNumber, List<Long> imageIds) {
        if (ValidatorUtil.isEmpty(imageIds)) {
            return null;
        }

        JSONObject result = new JSONObject();
        // Builds the SAP payload for this serial number and image ids. A null or empty map means
        // nothing could be sent.
        Map<String, Object> sapMap = openapiService.pushMyTicketInfoSAP(tenantId, serialNumber, imageIds, "03");
        if (null == sapMap || sapMap.size() == 0) {
            result.put("message", "查询发票结构数据为空，参数：" + JSONObject.toJSONString(imageIds));
            return result;
        }

        String response = openapiWilmarUtils.syncBillTicketInfoForSAP(tenantId, serialNumber, sapMap);
        String errorMsg = "调用SAP接口失败，请重试";
        if (ValidatorUtil.isEmpty(response)) {
            result.put("message", "通知SAP作废调用接口返回错误：" + errorMsg);
            return result;
        }
        // A cheap text check that turns away replies with no "code" before JSON parsing.
        if (!response.contains("code")) {
            result.put("message", "通知SAP作废调用接口返回错误：" + errorMsg);
            return result;
        }

        JSONObject json = JSONObject.parseObject(response);
        // The reply must carry both a code and a non-empty result string to go on.
        if ((null == json) || ValidatorUtil.isEmpty(json.getInteger("code")) || ValidatorUtil.isEmpty(json.getString("result"))) {
            result.put("message", "通知SAP作废调用接口返回错误：" + errorMsg);
            return result;
        }

        // result is itself a JSON string, and its IT_IMPORT field is in turn a JSON array string,
        // so the reply is parsed three times.
        JSONObject sapResult = JSONObject.parseObject(json.getString("result"));
        if ((null == sapResult) || (sapResult.size() == 0) || ValidatorUtil.isEmpty(sapResult.getString("IT_IMPORT"))) {
            result.put("message", "通知SAP作废调用接口返回错误：" + errorMsg);
            return result;
        }

        JSONArray importArr = JSONArray.parseArray(sapResult.getString("IT_IMPORT"));
        if ((null == importArr) || (importArr.size() == 0)) {
            result.put("message", "通知SAP作废调用接口返回错误：" + errorMsg);
            return result;
        }

        List<String> deleteList = Lists.newArrayList();
        List<String> errorList = Lists.newArrayList();
        // Each row with a missing RTYPE, or RTYPE "E", adds one error, and any other RTYPE adds
        // nothing. "E" errors are tagged with the ZFPBH/ZFPPH pair if either is present, else with
        // BARCO, else they are RMSG alone.
        for (int i = 0; i < importArr.size(); i++) {
            JSONObject jsonObject = importArr.getJSONObject(i);
            if (ValidatorUtil.isEmpty(jsonObject.getString("RTYPE"))) {
                errorList.add("没有找到【RTYPE】值");
            } else if ("E".equals(jsonObject.getString("RTYPE"))) {
                if (ValidatorUtil.isNotEmpty(jsonObject.getString("ZFPBH")) || ValidatorUtil.isNotEmpty(jsonObject.getString("ZFPPH"))) {
                    errorList.add(jsonObject.getString("RMSG") + "【号码：" + jsonObject.getString("ZFPBH") + ",代码：" + jsonObject.getString("ZFPPH") + "】");
                } else if (ValidatorUtil.isNotEmpty(jsonObject.getString("BARCO"))) {
                    errorList.add(jsonObject.getString("RMSG") + "【业务单号：" + jsonObject.getString("BARCO") + "】");
                } else {
                    errorList.add(jsonObject.getString("RMSG"));
                }
            }
        }
        // deleteList is returned as built above, and the caller reads only message and errorList.
        result.put("deleteList", deleteList);
        result.put("errorList", errorList);
        return result;
    }


    /**
     * Returns true only when every ticket sharing this serial number has finished calculating and
     * has neither an exception nor a warning flag. It stops at the first row that fails, and an
     * empty list gives true.
     */
    public boolean whetherHaveSendSap(Long tenantId, String serialNumber) {

        List<TicketEntity> ticketEntityList = ticketService.selectMyTicketBySerialNumber(tenantId, serialNumber);
        logger.info("-----myTicketSendSap ticketEntityList:{}", JSON.toJSONString(ticketEntityList));

        boolean sendSap = true;
        for (TicketEntity ticketEntity : ticketEntityList) {
            if (!(CalculateStatusEnum.CALCULATE_COMPLETE.getCode()).equals(ticketEntity.getCalculateStatus())) {
                sendSap = false;
                break;
            }
            if (YesOrNoEnum.YES.getCode().equals(ticketEntity.getExceptionStatus())) {
                sendSap = false;
                break;
            }
            if (YesOrNoEnum.YES.getCode().equals(ticketEntity.getWarningStatus())) {
                sendSap = false;
                break;
            }
        }

        logger.info("-----whetherHaveSendSap serialNumber:{} sendSap,{}", serialNumber, sendSap);
        return sendSap;
    }


}
