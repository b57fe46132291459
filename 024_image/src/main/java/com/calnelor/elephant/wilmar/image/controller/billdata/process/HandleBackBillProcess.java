/*
 * Resolves returned tickets either for a whole business bill (when billCode is given) or for one
 * image and its sales lists and attachments (when only imageId is given), with handleType 0
 * meaning no return is needed and 1 meaning return. For "no return", each ticket's back fields are
 * reset in one shared update map, the matching image is reset, upstream is told through the
 * "syncOrigBackHandleResultQueue" RabbitMQ queue, and the bill's business status is set or
 * recomputed. For "return", an external void check runs per back-type group, and any message or
 * error it reports ends the request with a failure before anything is deleted. Otherwise bill,
 * image and ticket data are deleted, a back log row is written and the collected delete and
 * notification lists are published to the same queue. The per-group lambdas and helpers share
 * state through mutable lists, a StringBuffer and one-element arrays that are filled during
 * iteration and read afterwards.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.BackResultEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.openapi.entity.TicketBackResultEntity;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiWilmarSettings;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.HandleBackBillRequest;
import com.calnelor.elephant.wilmar.image.core.domain.backLog.BackLogService;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BillReuploadService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.enums.BackTypeEnum;
import com.calnelor.elephant.wilmar.image.core.enums.BillOperationTypeEnum;
import com.calnelor.elephant.wilmar.image.core.enums.BusinessStatusEnum;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.OpenapiService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BackLogEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillOperationLogEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.xplat.galaxy.framework.context.ContextKeys;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring singleton whose fields are all injected collaborators; every per-request value lives in
 * locals, so concurrent requests share no state through this object.
 */
@Service
public class HandleBackBillProcess extends AbstractProcess<HandleBackBillRequest, JSONObject> {
    @Autowired
    private BaseBillService baseBillService ;
    @Autowired
    private ImageService imageService ;
    @Autowired
    private BillImageTicketService billImageTicketService ;
    @Autowired
    private TicketService ticketService ;
    @Autowired
    private RabbitmqUtils rabbitmqUtils ;
    @Autowired
    private OpenapiService openapiService ;
    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils ;
    @Autowired
    private OpenapiWilmarSettings openapiWilmarSettings ;
    @Autowired
    private BackLogService backLogService ;
    @Autowired
    protected ContextService contextService;
    /**
     * Executor used only by checkGenerateInvoiceCover to run the data send after a new serial
     * number is generated.
     */
    @Autowired
    private ExecutorService imageThreadPool ;
    @Autowired
    private BillReuploadService billReuploadService ;

    @Override
    protected void check(HandleBackBillRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getHandleType(),"handleType不能为空!");
        if (!Constants.NUMBER_ZERO.equals(request.getHandleType())
                && !Constants.NUMBER_ONE.equals(request.getHandleType())) {
            throw new ValidationException("handleType传参不合法：0-无需退回，1-退回");
        }
    }

    @Override
    protected CommonResponse<JSONObject> process(HandleBackBillRequest request) throws RuntimeException {
        //获取当前用户信息
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // Without a logged-in user there is no tenant id, and the bill, ticket and image lookups
        // below are scoped by it.
        if (null == authorizedUser){
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        Long tenantId = authorizedUser.getTenantId() ;
        if (ValidatorUtil.isNotEmpty(request.getBillCode())) {
            //业务单退回
            BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId,request.getBillCode()) ;
            if (null == billEntity){
                return CommonResponse.failed("没有找到业务单数据") ;
            }
            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId,request.getBillCode()) ;
            if (ValidatorUtil.isEmpty(ticketEntityList)){
                return CommonResponse.failed("没有找到单证数据，请检查") ;
            }
            //根据单证的退回类型来分类 (a ticket never returned has no back type: the default one)
            Map<Integer,List<TicketEntity>> ticketMap = ticketEntityList.stream().collect(Collectors.groupingBy(r ->
                    Optional.ofNullable(r.getBackType()).orElse(BackTypeEnum.DEFAULT.getCode()))) ;
            //无需退回
            if (Constants.NUMBER_ZERO.equals(request.getHandleType())) {
                // Passes the full ticket list too, because the purchase-back branch in allNotBack
                // works on every image of the bill, not only that group.
                return allNotBack(tenantId,request.getBillCode(),billEntity,ticketMap,ticketEntityList,authorizedUser);
            } else if (Constants.NUMBER_ONE.equals(request.getHandleType())) {//单据退回
                // Returns from allBack, whose failure responses come from the external void check
                // before any deletion.
                return allBack(tenantId,request.getBillCode(),billEntity,ticketMap,request,ticketEntityList);
            }
        } else if (ValidatorUtil.isNotEmpty(request.getImageId())){
            //单证退回
           List<TicketEntity> ticketEntityList =  ticketService.selectBaseTicketByImageID(request.getImageId()) ;
            if (ValidatorUtil.isEmpty(ticketEntityList)){
                return CommonResponse.failed("没有找到单证数据，请检查") ;
            }
            // The first ticket found for the image is treated as the invoice; it supplies the bill
            // code, batch number and log fields in singleBack. Sales lists are appended after this
            // read, so they never take index 0.
            TicketEntity invoiceEntity = ticketEntityList.get(0) ;
            //查询单证下销货清单和附件数据
            List<TicketEntity> salesList = billImageTicketService.selectIsExistSalesListAndAttch(tenantId,Arrays.asList(request.getImageId())) ;
            // Sales lists and attachments join the list so that they are reset or deleted together
            // with the invoice, and so that they count toward deleteCount in singleBack.
            if (ValidatorUtil.isNotEmpty(salesList)) {
                ticketEntityList.addAll(salesList) ;
            }
            // Unlike the bill path, tickets whose back type is null or DEFAULT are dropped here,
            // so tickets that were never returned are left untouched. Example: an invoice with
            // VERIFY_BACK plus an attachment with no back type gives a map with one entry holding
            // only the invoice.
            Map<Integer,List<TicketEntity>> ticketMap = ticketEntityList.stream().filter(r -> ValidatorUtil.
                    isNotEmpty(r.getBackType()) && !BackTypeEnum.DEFAULT.getCode().equals(r.getBackType())).
                    collect(Collectors.groupingBy(TicketEntity::getBackType)) ;
            //无需退回
            if (Constants.NUMBER_ZERO.equals(request.getHandleType())) {
                // Only the tickets that were returned are reset; the bill code is found from those
                // tickets.
                return singleNotBack(tenantId,ticketMap);
            } else if (Constants.NUMBER_ONE.equals(request.getHandleType())) {//单据退回
                //判断是否全部删除
                return singleBack(tenantId,ticketMap,invoiceEntity,request,ticketEntityList.size());
            }
        }
        // Reached only when both billCode and imageId are empty, because check has already limited
        // handleType to the two handled values.
        return CommonResponse.failed("业务单号或影像ID参数不能为空.") ;
    }

    //整个业务单无需退回
    private CommonResponse allNotBack(Long tenantId, String billCode, BaseBillEntity billEntity, Map<Integer, List<TicketEntity>> ticketMap,List<TicketEntity> ticketEntityList,IAuthorizedUser authorizedUser) {
        //更新单证退回状态为否
        Map<String,Object> updateTicket = Maps.newHashMap() ;
        // One map is reused for every group and every ticket, and each branch below adds keys to
        // it; the first four keys clear the return marker, type, user and remark.
        updateTicket.put("back_status",YesOrNoEnum.NO.getCode()) ;
        updateTicket.put("back_type",BackTypeEnum.DEFAULT.getCode()) ;
        updateTicket.put("back_user","") ;
        updateTicket.put("back_remark","") ;
        //送将发票买方状态为获取到长链
        List<TicketBackResultEntity> purchaserList = Lists.newArrayList() ;
        // One-element arrays let the forEach lambdas set values that are read after the loop;
        // backOrig stays null unless an audit-rejected group exists.
        Integer[] backOrig = {null} ;
        //是否存在验证不通过退回
        boolean[] waitCheck = {false} ;
        ticketMap.entrySet().forEach(r -> {
            Integer[] returnReason = {null} ;
            // Verify-returned tickets go back to TO_BE_SUBMIT, and waitCheck makes the bill
            // WAIT_CHECK instead of FINISH below.
            if (BackTypeEnum.VERIFY_BACK.getCode().equals(r.getKey())){
                //验证退回
                updateTicket.put("ticket_check_status",BillCheckStatusEnum.TO_BE_SUBMIT.getCode()) ;
                waitCheck[0] = true ;
            } else if (BackTypeEnum.AUDIT_REJECT.getCode().equals(r.getKey())){
                //审核退回
                returnReason[0] = BackReasonEnum.DEFAULT.getCode() ;
                updateTicket.put("back_reason",BackReasonEnum.DEFAULT.getCode()) ;
                updateTicket.put("receiver_name","") ;
                updateTicket.put("receiver_tel","") ;
                updateTicket.put("receiver_address","") ;
                // Setting backOrig alone is enough to trigger the upstream notification below,
                // even when purchaserList is empty.
                backOrig[0] = billEntity.getBackOrig() ;
            } else if (BackTypeEnum.PURCHASE_BACK.getCode().equals(r.getKey())){
                //送将发票买方状态为获取到长链
                returnReason[0] = BackReasonEnum.DEFAULT.getCode() ;
                updateTicket.put("ticket_check_status",BillCheckStatusEnum.BENN_LOCKED.getCode()) ;
                updateTicket.put("back_reason",BackReasonEnum.DEFAULT.getCode()) ;
                // Collects the image ids of every ticket of the bill, not only of this group, and
                // marks them all NOT_NEED_BACK for upstream.
                List<Long> purchaserImageIds = ticketEntityList.stream().map(l -> l.getImageId()).collect(Collectors.toList()) ;
                if (ValidatorUtil.isNotEmpty(purchaserImageIds)) {
                    purchaserList.addAll(openapiService.setTicketBackResultEntity(tenantId,purchaserImageIds, BackResultEnum.NOT_NEED_BACK.getCode())) ;
                }
            }
            // Each ticket is updated by id; the image is reset only when the ticket row was
            // actually changed, so a count of 0 leaves the image as it was.
            r.getValue().stream().forEach(l -> {
                Integer count = ticketService.updateTicketByParam(l.getId(),"ticket",updateTicket) ;
                if (count.intValue() > 0){
                    updateImage(l.getImageId(),returnReason[0]);
                }
            });
        });
        //发送退回数据给上游(区分发票买方还是非发票买方)
        if (ValidatorUtil.isNotEmpty(purchaserList) || null != backOrig[0]){
            sendNotBackMap(tenantId,billCode,purchaserList,backOrig[0],"all") ;
        }
        //更新业务单业务状态为待验证或已完成
        JSONObject update = new JSONObject() ;
        // Any verify-returned group means tickets still wait for submission, so the bill becomes
        // WAIT_CHECK; otherwise it becomes FINISH.
        if (waitCheck[0]){
            update.put("business_status",BusinessStatusEnum.WAIT_CHECK.getCode()) ;
        }else{
            update.put("business_status",BusinessStatusEnum.FINISH.getCode()) ;
        }
        baseBillService.updateByBillIdSelective(billEntity.getId(),update) ;
        //mk单据无需退回,直接触发重传，并将数据写入重传流水
        if ("expensesBill".equals(billEntity.getBillTypeCode()) && billCode.endsWith("M")){
            logger.info("-----mk单据无需退回,billCode:{}",billCode);
            // The same list and log entity are passed to sendSharePointByBill and then to sendMK,
            // in that order.
            List<String> mkList = new ArrayList<>();
            BillOperationLogEntity billOperationLogEntity = new BillOperationLogEntity();
            billOperationLogEntity.setBillCode(billCode);
            billOperationLogEntity.setBillEntityCode(billEntity.getBillTypeCode());
            billOperationLogEntity.setOperationType(BillOperationTypeEnum.PUSH.getCode());
            billOperationLogEntity.setOperationUserId(authorizedUser.getId());
            billOperationLogEntity.setOperationUserName(authorizedUser.getUsername());
            billOperationLogEntity.setOperationTime(new Date());
            billReuploadService.sendSharePointByBill(billEntity.getTenantId(), billCode, billEntity,mkList,billOperationLogEntity);
            billReuploadService.sendMK(billEntity.getTenantId(),billCode,mkList,billOperationLogEntity);
        }
        return CommonResponse.ok("成功") ;
    }

    //没有业务单号，单证下整个单证无需退回（单证退回展示）
    private CommonResponse singleNotBack(Long tenantId, Map<Integer, List<TicketEntity>> ticketMap) {
        //更新单证退回状态为否
        Map<String,Object> updateTicket = Maps.newHashMap() ;
        updateTicket.put("back_status",YesOrNoEnum.NO.getCode()) ;
        updateTicket.put("back_type",BackTypeEnum.DEFAULT.getCode()) ;
        updateTicket.put("back_user","") ;
        updateTicket.put("back_remark","") ;
        //送将发票买方状态为获取到长链
        List<TicketBackResultEntity> purchaserList = Lists.newArrayList() ;
        // Holds the bill code of the last group processed; the code reads it from each group's
        // first ticket, so all groups are expected to belong to one bill. It stays "" when no
        // ticket was returned.
        String[] billCode = {""} ;
        ticketMap.entrySet().forEach(r -> {
            billCode[0] = r.getValue().get(0).getBillCode() ;
            Integer[] returnReason = {null} ;
            // Unlike allNotBack, there is no audit-reject branch here, so back_reason, the
            // receiver fields and backOrig are never reset or sent on this path.
            if (BackTypeEnum.VERIFY_BACK.getCode().equals(r.getKey())){
                //验证退回
                updateTicket.put("ticket_check_status",BillCheckStatusEnum.TO_BE_SUBMIT.getCode()) ;
                //已提交的单证通知上游无需退回
                List<Long> purchaserImageIds = r.getValue().stream().filter(l -> ValidatorUtil.isNotEmpty(l.getIsCommit())
                        && YesOrNoEnum.YES.getCode().equals(l.getIsCommit())).map(l -> l.getImageId()).collect(Collectors.toList()) ;

                // Only tickets whose isCommit is YES are reported upstream as NOT_NEED_BACK;
                // uncommitted ones were never sent, so there is nothing to withdraw.
                if (ValidatorUtil.isNotEmpty(purchaserImageIds)) {
                    purchaserList.addAll(openapiService.setTicketBackResultEntity(tenantId,purchaserImageIds, BackResultEnum.NOT_NEED_BACK.getCode())) ;
                }
            } else if (BackTypeEnum.PURCHASE_BACK.getCode().equals(r.getKey())){
                //送将发票买方状态为获取到长链
                returnReason[0] = BackReasonEnum.DEFAULT.getCode() ;
                updateTicket.put("ticket_check_status",BillCheckStatusEnum.BENN_LOCKED.getCode()) ;
                updateTicket.put("back_reason",BackReasonEnum.DEFAULT.getCode()) ;
                // Here only this group's images are reported, whereas allNotBack reports every
                // image of the bill for the same back type.
                List<Long> purchaserImageIds = r.getValue().stream().map(l -> l.getImageId()).collect(Collectors.toList()) ;
                if (ValidatorUtil.isNotEmpty(purchaserImageIds)) {
                    purchaserList.addAll(openapiService.setTicketBackResultEntity(tenantId,purchaserImageIds, BackResultEnum.NOT_NEED_BACK.getCode())) ;
                }
            }
            r.getValue().stream().forEach(l -> {
                Integer count = ticketService.updateTicketByParam(l.getId(),"ticket",updateTicket) ;
                if (count.intValue() > 0){
                    updateImage(l.getImageId(),returnReason[0]);
                }
            });
        });
        //发送退回数据给上游(区分发票买方还是非发票买方)
        if (ValidatorUtil.isNotEmpty(purchaserList)){
            // backOrig is null on the single path, so only purchaser results are sent, tagged
            // "single".
            sendNotBackMap(tenantId,billCode[0],purchaserList,null,"single") ;
        }
        // With no returned tickets billCode is "", the status check is skipped and the call still
        // returns success.
        if(ValidatorUtil.isNotEmpty(billCode[0])) {
            //根据单证退回状态和单证业务状态校验业务单的业务状态
            BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode[0]);
            List<TicketEntity> tickets = ticketService.selectBaseTicketByBillCode(tenantId, billCode[0]);
            // Counts come from a fresh query, so they reflect the updates made above.
            long backCount = tickets.stream().filter(ticket -> YesOrNoEnum.YES.getCode().equals(ticket.getBackStatus())).count();
            long checkCount = tickets.stream().filter(ticket -> BillCheckStatusEnum.TO_BE_SUBMIT.getCode().equals(ticket.getTicketCheckStatus()))
                    .filter(ticket -> YesOrNoEnum.NO.getCode().equals(ticket.getHandleStatus())).count();
            JSONObject update = new JSONObject();
            Integer businessStatus = null;
            //存在退回单证为待退回，存在待提交且未处理的单证为待验证，否则为已完成
            if (backCount > 0) {
                businessStatus = BusinessStatusEnum.WAIT_BACK.getCode();
            } else if (checkCount > 0) {
                businessStatus = BusinessStatusEnum.WAIT_CHECK.getCode();
            } else {
                businessStatus = BusinessStatusEnum.FINISH.getCode();
            }
            // The bill is written only when its status changes, which avoids a needless update.
            if (!businessStatus.equals(billEntity.getBusinessStatus())){
                update.put("business_status",businessStatus) ;
                baseBillService.updateByBillIdSelective(billEntity.getId(),update) ;
            }
        }
        return CommonResponse.ok("成功") ;
    }

    /**
     * Builds the "no return" message; handleType is fixed to NUMBER_ZERO here, while sendBackMap
     * sends NUMBER_ONE to the same queue.
     */
    private void sendNotBackMap(Long tenantId, String billCode, List<TicketBackResultEntity> purchaserList, Integer backOrig, String allOrSingle) {
        Map<String,Object> paramMap = Maps.newHashMap() ;
        paramMap.put("purchaserList",purchaserList);
        paramMap.put("backOrig",backOrig) ;
        paramMap.put("tenantId",tenantId) ;
        paramMap.put("billCode",billCode) ;
        //0-无需退回 1-退回
        paramMap.put("handleType", Constants.NUMBER_ZERO) ;
        paramMap.put("isAllOrSingle",allOrSingle) ;
        // Sent through a direct exchange to the same queue as sendBackMap; the consumer tells the
        // two apart by handleType and isAllOrSingle.
        rabbitmqUtils.sendByDirectExchange("syncOrigBackHandleResultQueue",paramMap) ;
    }

    //整个业务单（单证整个无需退回）退回
    private CommonResponse allBack(Long tenantId, String billCode, BaseBillEntity billEntity, Map<Integer, List<TicketEntity>> ticketMap, HandleBackBillRequest request,List<TicketEntity> ticketEntityList) {
        //SAP作废接口校验是否删除
        StringBuffer buffer = new StringBuffer() ;
        List<String> errorList = Lists.newArrayList() ;
        List<String> sharepointDeleteList = Lists.newArrayList() ;
        List<String> sharepointOrigList = Lists.newArrayList() ;
        List<Map<String,Object>> empList = Lists.newArrayList() ;
        List<TicketBackResultEntity> purchaserList = Lists.newArrayList() ;
        List<Long> deleteImageIds = Lists.newArrayList() ;
        // Each group with a handled back type runs one void check and one handleSapDelete; groups
        // with other keys, including DEFAULT, are skipped.
        ticketMap.entrySet().forEach(r -> {
            if (BackTypeEnum.VERIFY_BACK.getCode().equals(r.getKey())){
                //验证退回
                long count = ticketEntityList.stream().filter(l -> ValidatorUtil.isNotEmpty(l.getIsCommit()) && YesOrNoEnum.YES.getCode().equals(l.getIsCommit())).count() ;
                if (count > 0) {
                    List<Long> imageIds = ticketEntityList.stream().map(l -> l.getImageId()).collect(Collectors.toList()) ;
                    JSONObject sapResponse1 = checkSapDelete(tenantId,billCode,imageIds) ;
                    handleSapDelete(tenantId,buffer,errorList,deleteImageIds,sharepointDeleteList,purchaserList,sapResponse1,billEntity,r.getKey(),sharepointOrigList,empList) ;
                }
            } else if(BackTypeEnum.AUDIT_REJECT.getCode().equals(r.getKey()) || BackTypeEnum.SAP_BACK.getCode().equals(r.getKey())){
                //审核退回、SAP退回
                List<Long> imageIds = r.getValue().stream().map(l -> l.getImageId()).collect(Collectors.toList()) ;
                JSONObject sapResponse1 = checkSapDelete(tenantId,billCode,imageIds) ;
                handleSapDelete(tenantId,buffer,errorList,deleteImageIds,sharepointDeleteList,purchaserList,sapResponse1,billEntity,r.getKey(),sharepointOrigList,empList) ;
            } else if (BackTypeEnum.PURCHASE_BACK.getCode().equals(r.getKey())){
                //送将发票买方状态为获取到长链
                List<Long> imageIds = ticketEntityList.stream().map(l -> l.getImageId()).collect(Collectors.toList()) ;
                JSONObject sapResponse1 = checkSapDelete(tenantId,billCode,imageIds) ;
                handleSapDelete(tenantId,buffer,errorList,deleteImageIds,sharepointDeleteList,purchaserList,sapResponse1,billEntity,r.getKey(),sharepointOrigList,empList) ;
            }
        });
        // A message with no row errors returns the buffer text; any row errors return the fixed
        // text together with the list. In both cases the else branch, and so every deletion, is
        // skipped.
        if (buffer.toString().length() > 0 && errorList.size() == 0){
            return CommonResponse.from(CommonResponse.Fail, buffer.toString(), errorList);
        }else if (errorList.size() > 0) {
            return CommonResponse.from(CommonResponse.Fail, "删除失败", errorList);
        } else {
            //取一张退回的单证（没有则取第一张）记录退回日志
            List<TicketEntity> ticketList = Lists.newArrayList();
            // The ticket for the log is the first one marked returned, or else the first ticket;
            // process guarantees the list is not empty, so get(0) is safe.
            Optional<TicketEntity> optional = ticketEntityList.stream().filter(l -> ValidatorUtil.isNotEmpty(l.getBackStatus()) && YesOrNoEnum.YES.getCode().equals(l.getBackStatus())).findFirst() ;
            if (!optional.isPresent()){
                ticketList.add(ticketEntityList.get(0)) ;
            } else {
                ticketList.add(optional.get()) ;
            }
            // Deletes the bill with its images and tickets; the back log is written only when this
            // reports success.
            boolean success = billImageTicketService.deleteBillData(tenantId,Arrays.asList(billCode),false) ;
            if (success){
                insertBackLogEntity(billCode,billEntity.getBatchNo(),
                        billEntity.getBillTypeCode(),ticketList.get(0),request,billEntity.getOrgId(),billEntity.getScanCreateTime(),request.getReturnHandleReason()) ;
            }

            // Publishes only when at least one of the four lists has content.
            if (ValidatorUtil.isNotEmpty(purchaserList) || ValidatorUtil.isNotEmpty(sharepointDeleteList)
                    || ValidatorUtil.isNotEmpty(sharepointOrigList) || ValidatorUtil.isNotEmpty(empList)){
                sendBackMap(tenantId, billCode, billEntity.getBackOrig(), purchaserList, sharepointDeleteList,sharepointOrigList,empList, "all");
            }
            JSONObject result = new JSONObject() ;
            // continueFlag is always false on this path.
            result.put("continueFlag",false) ;
            return CommonResponse.ok("成功",result) ;
        }
    }

    /**
     * Reads one void-check response. A null response (no ids were sent) does nothing. A message is
     * appended to buffer and ends the call before any list is filled. Row errors are added to
     * errorList. Otherwise every image of the bill goes into deleteImageIds, and because this runs
     * once per group, the ids can be added more than once.
     */
    private void handleSapDelete(Long tenantId, StringBuffer buffer, List<String> errorList, List<Long> deleteImageIds, List<String> sharepointDeleteList,
                                 List<TicketBackResultEntity> purchaserList,JSONObject sapResponse, BaseBillEntity billEntity, Integer backType, List<String> sharepointOrigList,List<Map<String,Object>> empList) {
        if (null != sapResponse) {
            if (ValidatorUtil.isNotEmpty(sapResponse.getString("message"))) {
                buffer.append(sapResponse.getString("message"));
                return;
            } else if (ValidatorUtil.isNotEmpty(sapResponse.getJSONArray("errorList")) && sapResponse.getJSONArray("errorList").size() > 0) {
                errorList.addAll(sapResponse.getJSONArray("errorList").toJavaList(String.class));
            } else {
                List<ImageEntity> imageList = imageService.selectImageByBillCode(tenantId, billEntity.getBillCode());
                deleteImageIds.addAll(imageList.stream().map(l -> l.getId()).collect(Collectors.toList())) ;
            }

            // Runs whenever deleteImageIds holds ids, including ids added by an earlier group in
            // the same allBack call, even if this call only reported row errors.
            if (ValidatorUtil.isNotEmpty(deleteImageIds)) {
                //审核退回，根据退回原因区分sharepoint的处理方式
                if (BackTypeEnum.AUDIT_REJECT.getCode().equals(backType)) {
                    if (BackReasonEnum.REASON_1.getCode().equals(billEntity.getBackReason()) ||
                            BackReasonEnum.REASON_2.getCode().equals(billEntity.getBackReason())) {
                        //影像质量问题或清单不一致
                        sharepointOrigList.addAll(getImageFileLocalUrl(tenantId, deleteImageIds));
                    } else if (BackReasonEnum.REASON_3.getCode().equals(billEntity.getBackReason())) {
                        //存在区域归属问题
                        sharepointDeleteList.addAll(openapiService.packageSharePointDeleteInfo(tenantId, deleteImageIds));
                    }
                    purchaserList.addAll(openapiService.setTicketBackResultEntity(tenantId, deleteImageIds, BackResultEnum.DELETE.getCode()));
                } else {
                    //SAP退回、验证退回、送将退回(sharepoint删除文件相同处理方式)
                    sharepointDeleteList.addAll(openapiService.packageSharePointDeleteInfo(tenantId, deleteImageIds));
                    purchaserList.addAll(openapiService.setTicketBackResultEntity(tenantId, deleteImageIds, BackResultEnum.DELETE.getCode()));
                }
            }
        }
    }

    //单证退回
    private CommonResponse singleBack(Long tenantId, Map<Integer, List<TicketEntity>> ticketMap, TicketEntity invoiceEntity, HandleBackBillRequest request, Integer deleteCount) {
        //SAP作废接口校验是否删除
        List<String> sharepointDeleteList = Lists.newArrayList() ;
        List<TicketBackResultEntity> purchaserList = Lists.newArrayList() ;
        String[] billCode = {""} ;
        StringBuffer buffer = new StringBuffer() ;
        List<String> errorList = Lists.newArrayList() ;
        List<Long> imageIds = Lists.newArrayList() ;
        boolean[] isAllDelete = {false} ;
        // Compares the bill's ticket count with the number of tickets under this image (invoice
        // plus sales lists and attachments); Integer.equals compares values. Example: a bill with
        // 3 tickets and an image holding an invoice and 2 attachments gives 3 == 3, so the whole
        // bill is removed.
        Integer total = ticketService.countTicketByBillCode(tenantId,"ticket",invoiceEntity.getBillCode()) ;
        //影像、单证的记录是否全部删除
        if (deleteCount.equals(total)) {
            isAllDelete[0] = true ;
        }
        ticketMap.entrySet().forEach(r -> {
            // Every group is expected to belong to the invoice's bill; the last group's code is
            // the one kept.
            billCode[0] = r.getValue().get(0).getBillCode() ;
            // Ids are added before the branch, so the purchase-back branch checks the ids of every
            // group handled so far, not only its own.
            imageIds.addAll(r.getValue().stream().map(l -> l.getImageId()).collect(Collectors.toList())) ;
            // Only committed images are void-checked; with none, checkSapDelete returns null and
            // handleSapDelete does nothing, though the group's ids are still in imageIds for
            // deletion.
            if (BackTypeEnum.VERIFY_BACK.getCode().equals(r.getKey())){
                //验证退回
                List<Long> purchaserImageIds = r.getValue().stream().filter(l -> ValidatorUtil.isNotEmpty(l.getIsCommit())
                        && YesOrNoEnum.YES.getCode().equals(l.getIsCommit())).map(l -> l.getImageId()).collect(Collectors.toList()) ;
                JSONObject sapResponse1 = checkSapDelete(tenantId,billCode[0],purchaserImageIds) ;
                handleSapDelete(tenantId,sharepointDeleteList,purchaserList,buffer,errorList,sapResponse1,billCode[0],imageIds,isAllDelete[0]) ;
            } else if (BackTypeEnum.PURCHASE_BACK.getCode().equals(r.getKey())){
                //送将发票买方状态为获取到长链
                JSONObject sapResponse1 = checkSapDelete(tenantId,billCode[0],imageIds) ;
                // When isAllDelete is true, handleSapDelete also adds every image id of the bill
                // to imageIds in place, so the caller's list grows.
                handleSapDelete(tenantId,sharepointDeleteList,purchaserList,buffer,errorList,sapResponse1,billCode[0],imageIds,isAllDelete[0]) ;
            }
        });
        // Same stop rule as allBack: any message or row error returns a failure before anything is
        // deleted.
        if (buffer.toString().length() > 0 && errorList.size() == 0){
            return CommonResponse.from(CommonResponse.Fail, buffer.toString(), errorList);
        }else if (errorList.size() > 0) {
            return CommonResponse.from(CommonResponse.Fail, "删除失败", errorList);
        } else {
            boolean success = false ;
            JSONObject result = new JSONObject() ;
            result.put("continueFlag",false) ;
            // Removing every ticket of the bill means removing the bill itself, so no cover is
            // generated and no status is recomputed.
            if (isAllDelete[0]){
                //单证全部删除，影像和单证删除、单证影像删除、关联业务单删除
                success = billImageTicketService.deleteBillData(tenantId,Arrays.asList(invoiceEntity.getBillCode()),false) ;
            } else {
                //生成验证清单
                String errorStr = checkGenerateInvoiceCover(tenantId, billCode[0],result,imageIds);
                // Cover generation runs before the deletion and treats the ids in imageIds as
                // already gone; if it reports an error, the request fails and nothing is deleted.
                if (ValidatorUtil.isNotEmpty(errorStr)) {
                    return CommonResponse.from(CommonResponse.Fail, errorStr, errorList);
                }
                //删除影像和单证
                success = billImageTicketService.deleteImageAndTicketByImageIds(tenantId,imageIds) ;
                //根据单证的退回类型和单证的业务状态更新业务单的业务状态
                if(ValidatorUtil.isNotEmpty(billCode[0])) {
                    //根据单证退回状态和单证业务状态校验业务单的业务状态
                    BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode[0]);
                    List<TicketEntity> tickets = ticketService.selectBaseTicketByBillCode(tenantId, billCode[0]);
                    long backCount = tickets.stream().filter(ticket -> YesOrNoEnum.YES.getCode().equals(ticket.getBackStatus())).count();
                    long checkCount = tickets.stream().filter(ticket -> BillCheckStatusEnum.TO_BE_SUBMIT.getCode().equals(ticket.getTicketCheckStatus()))
                            .filter(ticket -> YesOrNoEnum.NO.getCode().equals(ticket.getHandleStatus())).count();
                    JSONObject update = new JSONObject();
                    Integer businessStatus = null;
                    //存在退回单证为待退回，存在待提交且未处理的单证为待验证，否则为已完成
                    if (backCount > 0) {
                        businessStatus = BusinessStatusEnum.WAIT_BACK.getCode();
                    } else if (checkCount > 0) {
                        businessStatus = BusinessStatusEnum.WAIT_CHECK.getCode();
                    } else {
                        businessStatus = BusinessStatusEnum.FINISH.getCode();
                    }
                    if (!businessStatus.equals(billEntity.getBusinessStatus())) {
                        update.put("business_status", businessStatus);
                        baseBillService.updateByBillIdSelective(billEntity.getId(), update);
                    }
                }
            }
            // An empty billCode makes the log store the invoice code, number and ticket type
            // instead of a bill code; the invoice's createTime is used as the scan time.
            if (success) {
                insertBackLogEntity("",invoiceEntity.getBatchNo(),
                        invoiceEntity.getBillEntityCode(),invoiceEntity,request,invoiceEntity.getOrgId(),invoiceEntity.getCreateTime(),request.getReturnHandleReason()) ;
            }
            // The single path sends no backOrig, sharepointOrigList or empList.
            if (ValidatorUtil.isNotEmpty(purchaserList) || ValidatorUtil.isNotEmpty(sharepointDeleteList)){
                sendBackMap(tenantId, billCode[0], null, purchaserList, sharepointDeleteList,null,null, "single");
            }
            return CommonResponse.ok("成功",result) ;
        }
    }

    private void handleSapDelete(Long tenantId, List<String> sharepointDeleteList,
                                 List<TicketBackResultEntity> purchaserList,StringBuffer buffer, List<String> errorList,
                                 JSONObject sapResponse, String billCode, List<Long> imageIds, boolean isAllDelete) {
        if (null != sapResponse) {
            if (ValidatorUtil.isNotEmpty(sapResponse.getString("message"))) {
                buffer.append(sapResponse.getString("message"));
                return ;
            } else if (ValidatorUtil.isNotEmpty(sapResponse.getJSONArray("errorList")) && sapResponse.getJSONArray("errorList").size() > 0) {
                errorList.addAll(sapResponse.getJSONArray("errorList").toJavaList(String.class));
            } else {
                if(isAllDelete){
                    List<ImageEntity> imageList = imageService.selectImageByBillCode(tenantId,billCode) ;
                    imageIds.addAll(imageList.stream().map(l -> l.getId()).collect(Collectors.toList())) ;
                }
                sharepointDeleteList.addAll(openapiService.packageSharePointDeleteInfo(tenantId,imageIds));
                purchaserList.addAll(openapiService.setTicketBackResultEntity(tenantId, imageIds,BackResultEnum.DELETE.getCode()));
            }
        }
    }

    private void sendBackMap(Long tenantId, String billCode, Integer backOrig, List<TicketBackResultEntity> purchaserList,
                             List<String> sharepointDeleteList, List<String> sharepointOrigList, List<Map<String, Object>> empList, String isAllOrSingle) {
        Map<String,Object> paramMap = Maps.newHashMap() ;
        paramMap.put("backOrig",backOrig) ;
        paramMap.put("tenantId",tenantId) ;
        paramMap.put("billCode",billCode) ;
        //0-无需退回 1-退回
        paramMap.put("handleType", Constants.NUMBER_ONE) ;
        paramMap.put("isAllOrSingle",isAllOrSingle) ;
        paramMap.put("sharepointDeleteList",sharepointDeleteList) ;
        paramMap.put("sharepointOrigList",sharepointOrigList) ;
        paramMap.put("empList",empList) ;
        paramMap.put("purchaserList",purchaserList) ;
        rabbitmqUtils.sendByDirectExchange("syncOrigBackHandleResultQueue",paramMap) ;
    }

    //SAP作废接口校验是否删除(批量校验)
    private JSONObject checkSapDelete(Long tenantId,String billCode, List<Long> deleteIds) {
        // A null return means there was nothing to check; both handleSapDelete versions skip a
        // null response.
        if (ValidatorUtil.isEmpty(deleteIds)){
            return null ;
        }
        JSONObject result = new JSONObject() ;
        // Builds the payload from the given ticket images with the fixed code "03", passed as is;
        // an empty or null payload is reported as a message, not as row errors.
        Map<String, Object> sapMap = openapiService.pushBillTicketInfoSAP(tenantId, billCode, deleteIds,"03");
        if (null == sapMap || sapMap.size() == 0){
            result.put("message","查询发票结构数据为空，参数：" + JSONObject.toJSONString(deleteIds));
            return result;
        } else {
            // Any empty reply, a reply without the text "code", or a missing code, result or
            // IT_IMPORT value gives the same generic retry message.
            String response = openapiWilmarUtils.syncBillTicketInfoForSAP(tenantId, billCode, sapMap) ;
            String errorMsg = "调用SAP接口失败，请重试" ;
            if (ValidatorUtil.isEmpty(response)){
                result.put("message","通知SAP作废调用接口返回错误："+errorMsg) ;
                return result;
            } else {
                // This text test runs before parsing, so replies that lack "code" anywhere never
                // reach the JSON parser.
                if (!response.contains("code")){
                    result.put("message","通知SAP作废调用接口返回错误："+errorMsg) ;
                    return result;
                }
                JSONObject json = JSONObject.parseObject(response) ;
                if (null == json || ValidatorUtil.isEmpty(json.getInteger("code")) || ValidatorUtil.isEmpty(json.getString("result"))){
                    result.put("message","通知SAP作废调用接口返回错误："+errorMsg) ;
                    return result;
                } else {
                    // The "result" field holds a JSON string that is parsed a second time, and its
                    // IT_IMPORT is itself a JSON array string parsed a third time.
                    JSONObject sapResult = JSONObject.parseObject(json.getString("result")) ;
                    if (null == sapResult || sapResult.size() == 0 ||
                            ValidatorUtil.isEmpty(sapResult.getString("IT_IMPORT"))){
                        result.put("message","通知SAP作废调用接口返回错误："+errorMsg) ;
                        return result;
                    } else {
                        JSONArray importArr = JSONArray.parseArray(sapResult.getString("IT_IMPORT")) ;
                        if (null == importArr || importArr.size() == 0){
                            result.put("message","通知SAP作废调用接口返回错误："+errorMsg) ;
                            return result;
                        } else {
                            List<String> deleteList = Lists.newArrayList() ;
                            List<String> errorList = Lists.newArrayList() ;
                            // Each row adds at most one error: a missing RTYPE gives a fixed text;
                            // RTYPE "E" gives RMSG followed by the two number fields if either is
                            // set, else by BARCO, else RMSG alone; any other RTYPE adds nothing.
                            // Example: {RTYPE:"E", RMSG:"x", BARCO:"B1"} gives "x【业务单号：B1】".
                            for (int i = 0; i < importArr.size(); i++) {
                                JSONObject jsonObject = importArr.getJSONObject(i) ;
                                if (ValidatorUtil.isEmpty(jsonObject.getString("RTYPE"))){
                                    errorList.add("没有找到【RTYPE】值") ;
                                } else if ("E".equals(jsonObject.getString("RTYPE"))){
                                    if (ValidatorUtil.isNotEmpty(jsonObject.getString("ZFPBH")) || ValidatorUtil.isNotEmpty(jsonObject.getString("ZFPPH"))){
                                        errorList.add(jsonObject.getString("RMSG") + "【号码：" + jsonObject.getString("ZFPBH") + ",代码：" + jsonObject.getString("ZFPPH") + "】") ;
                                    } else if (ValidatorUtil.isNotEmpty(jsonObject.getString("BARCO"))){
                                        errorList.add(jsonObject.getString("RMSG") + "【业务单号："+ jsonObject.getString("BARCO") +"】") ;
                                    }else {
                                        errorList.add(jsonObject.getString("RMSG")) ;
                                    }
                                }
                            }
                            // No message key is set here, so handleSapDelete goes on to the delete
                            // lists when errorList is empty; deleteList is returned as built
                            // above.
                            result.put("deleteList",deleteList) ;
                            result.put("errorList",errorList) ;
                            return result ;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns stored local file URLs into relative paths by removing the configured prefix;
     * String.replace removes every occurrence, not only a leading one. Example: prefix "/img/" and
     * "/img/a/b.jpg" give "a/b.jpg". No images found gives an empty list.
     */
    private List<String> getImageFileLocalUrl(Long tenantId, List<Long> deleteImageIds) {
        List<ImageEntity> imageEntityList = imageService.selectImages(tenantId, deleteImageIds);
        if (CollectionUtils.isEmpty(imageEntityList)) {
            return new ArrayList<>();
        }
        return imageEntityList.stream().map(r -> r.getFileUrlLocal().replace(openapiWilmarSettings.getImageUrlPrefix(), "")).collect(Collectors.toList());
    }

    /**
     * Builds a sparse entity holding only the id and the reset fields. The returnReason argument
     * only decides whether the reason field is set; when it is, the value written is always
     * BackReasonEnum.DEFAULT.
     */
    private void updateImage(Long imageId, Integer returnReason) {
        ImageEntity entity = new ImageEntity() ;
        entity.setReturnStatus(BackTypeEnum.DEFAULT.getCode());
        if (null != returnReason){
            entity.setReturnReason(BackReasonEnum.DEFAULT.getCode());
        }
        entity.setReturnType(BackTypeEnum.DEFAULT.getCode());
        entity.setReturnRemark("");
        entity.setId(imageId);
        imageService.updateImageSelective(entity) ;
    }

    /**
     * The return fields come from the ticket object already in memory, so the log keeps the return
     * details even after the ticket row has been deleted.
     */
    private void insertBackLogEntity(String billCode,String batchNo,String billEntityCode,
                                     TicketEntity ticketEntity,HandleBackBillRequest request,
                                     Long orgId, Date scanTime,String returnHandleReason) {
        BackLogEntity entity = new BackLogEntity() ;
        //只有传递了业务单号的才赋值业务单号，否则记录单证信息
        if (ValidatorUtil.isNotEmpty(billCode)){
            entity.setBillCode(billCode);
        } else {
            entity.setInvoiceCode(ticketEntity.getInvoiceCode0());
            entity.setInvoiceNo(ticketEntity.getInvoiceNo0());
            entity.setTicketType(ticketEntity.getTicketType());
        }
        entity.setScanTime(scanTime);
        entity.setBatchNo(batchNo);
        entity.setBillEntityCode(billEntityCode);
        entity.setReturnType(ticketEntity.getBackType());
        entity.setReturnReason(ticketEntity.getBackReason());
        entity.setReturnRemark(ticketEntity.getBackRemark());
        entity.setReturnUserName(ticketEntity.getBackUser());
        entity.setReturnTime(ticketEntity.getBackTime());
        // The remark joins one "label: value;" part per non-empty field, in a fixed order.
        // Example: only backTime and waybillNo set gives "退回日期: <date>;物流单号: <no>;". backTime is
        // read as epoch milliseconds through new Date(long).
        StringBuffer buffer = new StringBuffer();
        if (ValidatorUtil.isNotEmpty(request.getBackTime())) {
            buffer.append("退回日期: " + DateHelp.getDateNormalStr(new Date(request.getBackTime()))+";");
        }
        if (ValidatorUtil.isNotEmpty(request.getExpressName())) {
            buffer.append("快递公司: " + request.getExpressName()+";");
        }
        if (ValidatorUtil.isNotEmpty(request.getWaybillNo())) {
            buffer.append("物流单号: " + request.getWaybillNo()+";");
        }
        if (ValidatorUtil.isNotEmpty(ticketEntity.getReceiverName())) {
            buffer.append("收件人: " + ticketEntity.getReceiverName()+";");
        }
        if (ValidatorUtil.isNotEmpty(ticketEntity.getReceiverTel())) {
            buffer.append("联系电话: " + ticketEntity.getReceiverTel()+";");
        }
        if (ValidatorUtil.isNotEmpty(ticketEntity.getReceiverAddress())) {
            buffer.append("收件地址: " + ticketEntity.getReceiverAddress()+";");
        }
        entity.setRemark(buffer.toString());
        entity.setOrgId(orgId);
        entity.setReturnHandleReason(returnHandleReason);
        backLogService.insertImageBack(entity) ;
    }

    /**
     * Returns "" when nothing needs doing or the work succeeded, and error text otherwise.
     * deleteIds are the images about to be deleted, so every count and list here leaves them out.
     */
    private String checkGenerateInvoiceCover(Long tenantId, String billCode, JSONObject result,List<Long> deleteIds) {
        logger.info("单证退回判断校验是否需要生成清单入参,billCode:{},deleteIds:{}",billCode,JSONObject.toJSONString(deleteIds)) ;
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId,billCode) ;
        // With no bill or no images nothing is generated and "" is returned.
        if (ValidatorUtil.isEmpty(billEntity)){
            return "" ;
        }
        boolean isExistCover = false ;
        //业务单已有流水号，说明已经生成过清单
        if (ValidatorUtil.isNotEmpty(billEntity.getSerialNumber())){
            isExistCover = true ;
        }
        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(tenantId,billCode) ;
        List<Long> imageIds = imageEntityList.stream().map(r -> r.getId()).collect(Collectors.toList()) ;
        List<TicketEntity> ticketEntityList = Lists.newArrayList() ;
        if (ValidatorUtil.isEmpty(imageIds)){
            return "" ;
        }
        ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId,imageIds) ;
        //已经生成清单,按业务单流水号重新保存清单
        if (isExistCover){
            List<Map<String,Object>> mapList = getTicketList(imageEntityList,ticketEntityList,deleteIds,billEntity.getSerialNumber()) ;
            String errorStr = billImageTicketService.saveInvoiceCover(tenantId,billCode,billEntity.getSerialNumber(),billEntity,mapList,"退回生成清单") ;
            if (ValidatorUtil.isNotEmpty(errorStr)) {
                return errorStr;
            }
            return "" ;
        }
        //计算剩余单证中【存在退回】或【未提交】的单证个数
        Integer[] num = {0} ;
        // A remaining ticket counts if it has a non-default back type or is not committed (null or
        // NO). Example: after deleting one image, remaining tickets A (committed, DEFAULT) and B
        // (isCommit null) give a count of 1, so no cover is made.
        ticketEntityList.stream().filter(r -> !deleteIds.contains(r.getImageId())).forEach(r -> {
            if (ValidatorUtil.isNotEmpty(r.getBackType()) && !BackTypeEnum.DEFAULT.getCode().equals(r.getBackType())) {
                num[0] ++ ;
            } else if (ValidatorUtil.isEmpty(r.getIsCommit()) || YesOrNoEnum.NO.getCode().equals(r.getIsCommit())) {
                num[0] ++ ;
            }
        });
        logger.info("单证退回判断校验是否需要生成清单,待处理（无退回&未提交）单证数：{}",num) ;
        if (num[0].intValue() > 0) {
            return "" ;
        }
        //生成流水号
        Tuple2<String,String> stringTuple2 = billImageTicketService.generateSerialNumber(tenantId,billEntity.getId(),null) ;
        logger.info("billCode:{},bill_id:{},生成流水号提示:{}",billEntity.getBillCode(),billEntity.getId(),stringTuple2._2);
        if (ValidatorUtil.isNotEmpty(stringTuple2._1())){
            //保存清单
            List<Map<String,Object>> mapList = getTicketList(imageEntityList,ticketEntityList,deleteIds,stringTuple2._1()) ;
            String errorStr = billImageTicketService.saveInvoiceCover(tenantId,billCode,stringTuple2._1(),billEntity,mapList,"退回生成清单") ;
            if (ValidatorUtil.isNotEmpty(errorStr)) {
                return errorStr;
            }
            // The user is read on the request thread and copied into contextService inside the
            // task, so the task runs with the same tenant and user context.
            IAuthorizedUser authorizedUser = UserInfoHolder.get();
            // Runs on imageThreadPool and is not awaited; the method returns "" at once, and a
            // failure inside the task does not change this request's response.
            CompletableFuture.runAsync(() -> {
                //异步线程中共享当前用户上下文
                if (authorizedUser != null) {
                    contextService.set(ContextKeys.StringKeys.TENANTID_KEY, authorizedUser.getTenantId().toString());
                    contextService.set(ContextKeys.LongKeys.ID, authorizedUser.getId());
                    contextService.set(ContextKeys.StringKeys.USER_DISPLAYNAME, authorizedUser.getUsername ());
                    contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, authorizedUser.getTenantCode ());
                }
                billImageTicketService.backHandleSendData(tenantId,billCode);
            },imageThreadPool) ;
            return "";
        }else {
            return "退回单据【"+billCode+"】自动提交生成流水号失败：【"+stringTuple2._2+"】，请联系运维！";
        }
    }

    //保留清单下剩余的未退回/未提交单证数据(单证流水号更新为业务单的流水号)
    private List<Map<String,Object>> getTicketList(List<ImageEntity> imageEntityList, List<TicketEntity> ticketEntityList, List<Long> deleteIds,String serialNumber) {
        // Drops the tickets of the images being deleted; the parameter is reassigned to the
        // filtered copy, so the caller's list is unchanged.
        ticketEntityList = ticketEntityList.stream().filter(r -> !deleteIds.contains(r.getImageId())).collect(Collectors.toList()) ;
        // Only tickets without a serial number receive the bill's one; a failed update is only
        // logged, and the cover is still built from the in-memory list.
        ticketEntityList.stream().filter(r -> ValidatorUtil.isEmpty(r.getSerialNumber())).forEach(r -> {
            TicketEntity update = new TicketEntity() ;
            update.setId(r.getId());
            update.setSerialNumber(serialNumber);
            int count = ticketService.updateBaseTicket(update) ;
            if (count == 0) {
                logger.info("退回生成清单更新单证流水号失败，单证父ID：{},流水号：{}",r.getId(),serialNumber);
            }
        });
        return billImageTicketService.setTicketListCover(imageEntityList,ticketEntityList) ;
    }

}
