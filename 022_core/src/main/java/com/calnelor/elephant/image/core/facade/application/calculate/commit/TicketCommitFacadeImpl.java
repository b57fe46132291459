/*
 * Commits tickets selected through their images, and cancels earlier commits. commitTicket loads
 * the tickets and reads the tenant's commit configuration, then runs every blocking check in
 * checkCommitCond. It then marks uncommitted tickets as committed, logs each one and, when
 * enabled, queues a sync message per ticket; the attachment and sales-list tickets linked to the
 * same images then go through the same path. autoCommitTicket takes its tickets and configuration
 * from the request, and skips tickets whose image is not fully calculated instead of failing.
 * commitCancel checks each ticket, publishes one sealed pub/sub message for all cancellable
 * tickets, and writes either a failure remark or a cancelling back status to every ticket.
 */
package com.calnelor.elephant.image.core.facade.application.calculate.commit;

import cn.hutool.core.date.DateUtil;
import cn.hutool.json.JSONObject;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.bill.ExtStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CommitStatusEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.pubsub.PubSubUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.business.application.config.common.domain.TicketCommitConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.DictionaryService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.domain.common.TicketSupport;
import com.calnelor.elephant.image.core.facade.dto.commit.PubSubmitCancelDto;
import com.calnelor.elephant.image.core.facade.dto.commit.SubmitCancelResponseDto;
import com.calnelor.elephant.image.core.facade.dto.commit.TicketCommitDto;
import com.calnelor.elephant.image.core.util.BusinessLogMqUtils;
import com.calnelor.general.utils.json.JsonUtil;
import com.calnelor.imagesaas.dict.BackStatus;
import com.calnelor.imagesaas.dict.CalculateStatus;
import com.calnelor.imagesaas.dict.CommitStatus;
import com.calnelor.imagesaas.dict.InvoiceSheet;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.dict.ReimbursementStatus;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TicketCommitFacadeImpl implements TicketCommitFacade{

    private static final Logger log = LoggerFactory.getLogger(TicketCommitFacadeImpl.class);

    /**
     * Tag keys for the cancellation message that sendMessage builds.
     */
    private static final String TENANT_ID_KEY = "tenantId";
    private static final String BUSINESS_KEY = "businessNo";
    private static final String TRANSNO_KEY = "transNo";
    private static final String PAY_LOAD_ID = "payLoadId";

    private final DictionaryService dictionaryService;

    protected final ImageService imageService;

    protected final TicketService ticketService;

    /**
     * Carries the per-ticket "syncTicket" messages sent on commit; cancellations go through
     * pubSubUtils instead.
     */
    protected final MQUtils rabbitmqUtils;

    private final BusinessLogMqUtils businessLogMqUtils;

    private final TicketSupport ticketSupport;

    private final PubSubUtils pubSubUtils;

    /**
     * Manual commit: every validation failure throws before any status is written, so a rejected
     * request changes no ticket.
     */
    @Override
    public void commitTicket(final TicketCommitDto commitDto) {
        // With no image ids there is nothing to load, so the call returns without running checks
        // or updates.
        if(ValidatorUtil.isEmpty(commitDto.getImageIds())){
            return;
        }

        final List<Ticket> ticketList = ticketService.selectBaseTicketByImageIds(commitDto.getTenantId(), commitDto.getImageIds(), commitDto.getTicketEntityCode());
        if(ValidatorUtil.isEmpty(ticketList)){
            // Thrown only when none of the image ids has a ticket; image ids without a ticket are
            // otherwise ignored.
            throw new ElephantException("单证对象不存在");
        }
        //单证提交配置项
        final TicketCommitConfig commitConfig = dictionaryService.getTicketCommitConfig(commitDto.getTenantId());

        //正常提交需要验证的
        checkCommitCond(commitDto, ticketList, commitConfig);
        //修改单证提交状态
        updateCommitStatus(ticketList, commitDto, Integer.valueOf(YesNo._1.getCode()).equals(commitConfig.getSendEnable()));
        //查询附件及销货清单影像
        final List<Long> attachmentImageIdList = imageService.selectTicketAttachmentAndSalesList(commitDto.getTenantId(), commitDto.getImageIds(),
                commitDto.getImageEntityCode()).stream().map(Image::getId).collect(Collectors.toList());

        // Images without an attachment or sales list stop here, after their main tickets are
        // already committed.
        if(ValidatorUtil.isEmpty(attachmentImageIdList)){
            return;
        }

        // Attachment tickets do not pass through checkCommitCond; they are committed directly, and
        // synced only when both attachEnable and sendEnable are 1.
        final List<Ticket> attachmentList = ticketService.selectBaseTicketByImageIds(commitDto.getTenantId(), attachmentImageIdList, commitDto.getTicketEntityCode());

        //同步开关配置信息
        final boolean attachSend = Integer.valueOf(YesNo._1.getCode()).equals(commitConfig.getAttachEnable())
                && Integer.valueOf(YesNo._1.getCode()).equals(commitConfig.getSendEnable());

        updateCommitStatus(attachmentList, commitDto, attachSend);
    }

    /**
     * 提交前校验提交数据
     *
     * @param commitDto
     * @param ticketList
     * @param commitConfig
     */
    private void checkCommitCond(final TicketCommitDto commitDto, final List<Ticket> ticketList, final TicketCommitConfig commitConfig) {

        //发票联和抵扣联一起提交配置
        if(YesOrNoEnum.YES.getCode().equals(commitConfig.getAllSheetCommitEnable())){
            // Holds the partner sheets found in the database; they are appended to ticketList only
            // after the stream ends, so the stream never sees its own additions.
            final List<Ticket> sheetTicketList = new ArrayList<>();
            //过滤出存在发票联和抵扣联的单证信息
            ticketList.stream()
                    .filter(ticket -> Arrays.asList(InvoiceType.S.getCode(), InvoiceType.SZ.getCode()).contains(ticket.getInvoiceType()))
                    .filter(ticket -> YesNo._1.getCode().equals(ticket.getIsExistSheet()))
                    .filter(ticket -> Arrays.asList(InvoiceSheet._1.getCode(), InvoiceSheet._2.getCode()).contains(ticket.getInvoiceSheet()))
                    .filter(ticket -> {
                        // Opposite sheet code: a ticket on sheet _1 looks for _2, and a ticket on
                        // _2 looks for _1.
                        final String invoiceSheet = InvoiceSheet._1.getCode().equals(ticket.getInvoiceSheet()) ? InvoiceSheet._2.getCode() : InvoiceSheet._1.getCode();
                        // Keeps only tickets whose partner is not already in the selection, where
                        // a partner has the same type, code and number and the opposite sheet. A
                        // pair selected together needs no lookup.
                        return ticketList.stream()
                                .noneMatch(ot -> StringUtils.equals(ticket.getInvoiceType(), ot.getInvoiceType())
                                        && StringUtils.equals(ticket.getInvoiceCode(), ot.getInvoiceCode())
                                        && StringUtils.equals(ticket.getInvoiceNo(), ot.getInvoiceNo())
                                        && StringUtils.equals(invoiceSheet, ot.getInvoiceSheet()));
                    }).forEach(ticket -> {
                        final String invoiceSheet = InvoiceSheet._1.getCode().equals(ticket.getInvoiceSheet()) ? InvoiceSheet._2.getCode() : InvoiceSheet._1.getCode();
                        final Map<String, Object> paramMap = new HashMap<>();
                        paramMap.put(EntityMeta.Ticket.INVOICE_TYPE.code(), ticket.getInvoiceType());
                        paramMap.put(EntityMeta.Ticket.INVOICE_SHEET.code(), invoiceSheet);
                        paramMap.put(EntityMeta.Ticket.EXCEPTION_STATUS.code(), YesNo._0.getCode());
                        paramMap.put(EntityMeta.Ticket.CALCULATE_STATUS.code(), CalculateStatus._1.getCode());

                        // Looks up the partner by invoice number and code, limited to the opposite
                        // sheet, no exception and finished calculation. A partner that exists but
                        // is in exception or uncalculated therefore counts as missing and fails
                        // the whole commit.
                        final  List<Ticket> otherSheetTicketList = ticketService.selectByInvoiceNoCodeParam(commitDto.getTenantId(), ticket.getInvoiceNo(), ticket.getInvoiceCode(), paramMap);

                        if(CollectionUtils.isEmpty(otherSheetTicketList)){
                            throw new ElephantException(String.format("发票联和抵扣联需要一起提交，您选择的发票代码%s，发票号码%s的抵扣联/发票联存在异常，无法一起提交。", ticket.getInvoiceCode(), ticket.getInvoiceNo()));
                        }else{
                            // When several rows qualify, only the first is taken.
                            sheetTicketList.add(otherSheetTicketList.get(0));
                        }
                    });

            // ticketList is extended in place, so the partners also pass the checks below and are
            // committed by updateCommitStatus in commitTicket. The list passed in must therefore
            // accept additions.
            ticketList.addAll(sheetTicketList);
        }

        //不可提交附件
        if(Integer.valueOf(YesNo._0.getCode()).equals(commitConfig.getAttachEnable())){
            final Ticket ticketAttachment = ticketList.stream().filter(item ->
                    ticketSupport.isAttachSales(item.getTicketCode())).findFirst().orElse(null);

            if(ValidatorUtil.isNotEmpty(ticketAttachment)){
                throw new ElephantException("附件不可以提交");
            }
        }

        //校验是否存在计算未完成单证
        final Ticket unCalcCompletedTicket = ticketList.stream().filter(item ->
                !CalculateStatus._1.getCode().equals(item.getCalculateStatus())).findFirst().orElse(null);

        // Unlike most of the checks below, this ticket calculation check runs whatever the
        // configuration says.
        if(ValidatorUtil.isNotEmpty(unCalcCompletedTicket)){
            throw new ElephantException("当前勾选的单证下未计算完成，不可以提交");
        }

        //异常不可提交
        if(Integer.valueOf(YesNo._0.getCode()).equals(commitConfig.getExceptionEnable())){
            final Ticket exceptionTicket = ticketList.stream().filter(item ->
                    YesNo._1.getCode().equals(item.getExceptionStatus())).findFirst().orElse(null);

            if(ValidatorUtil.isNotEmpty(exceptionTicket)){
                throw new ElephantException("当前勾选的单证下存在异常单证，不可以提交");
            }
        }

        //预警不可提交
        if(Integer.valueOf(YesNo._0.getCode()).equals(commitConfig.getWarningEnable())){
            final Ticket warningTicket = ticketList.stream().filter(item ->
                    YesNo._1.getCode().equals(item.getWarningStatus())).findFirst().orElse(null);

            if(ValidatorUtil.isNotEmpty(warningTicket)){
                throw new ElephantException("当前勾选的单证下存在预警单证，不可以提交");
            }
        }

        //不可重复提交
        if(Integer.valueOf(YesNo._0.getCode()).equals(commitConfig.getRepeatCommitEnable())){
            // Repeat commits are blocked only when configured. Otherwise tickets that are already
            // committed pass here, and the filter in updateCommitStatus skips them later.
            final Ticket normalSubmitTicket = ticketList.stream().filter(item ->
                    CommitStatus._1.getCode().equals(item.getCommitStatus())).findFirst().orElse(null);

            if(ValidatorUtil.isNotEmpty(normalSubmitTicket)){
                throw new ElephantException("已正常提交发票不能重复提交");
            }
        }

        //校验是否存在影像未计算完成单证
        final List<Image> imageList = imageService.selectImages(commitDto.getTenantId(), commitDto.getImageIds(), commitDto.getImageEntityCode());

        final Image unCalculateImageEntity = imageList.stream().filter(item ->
                !CalculateStatus._1.getCode().equals(item.getCalculateStatus())).findFirst().orElse(null);

        if(ValidatorUtil.isNotEmpty(unCalculateImageEntity)){
            throw new ElephantException("当前勾选的影像下未计算完成，不可以提交");
        }
    }

    /**
     * 修改单证提交状态
     *
     * @param ticketList
     * @param commitDto
     * @param isSend 是否同步发票
     */
    private void updateCommitStatus(final List<Ticket> ticketList, final TicketCommitDto commitDto, final boolean isSend) {
        if(ValidatorUtil.isEmpty(ticketList)){
            return;
        }
        //更新单证提交状态，当前未提交的单证
        final List<Ticket> readyCommitTickets =  ticketList.stream().filter(item ->
                !ValidatorUtil.isNotEmpty(item.getCommitStatus()) || !CommitStatus._1.getCode().equals(item.getCommitStatus())).collect(Collectors.toList());
        // All database updates run before any message is sent, so a failing update stops the
        // method before anything is queued.
        readyCommitTickets.forEach(item -> executeUpdate(commitDto, item));
        //同步开关
        readyCommitTickets.forEach(item -> {
            if(isSend){
                // The message body carries the tenant id and image id, and the tenant code travels
                // as a header.
                final Map<String, Object> paramMap = Maps.newHashMap(); //保存通道的参数
                paramMap.put(TENANT_ID_KEY, commitDto.getTenantId());
                paramMap.put("imageId", item.getImageId());

                // 设定租户id
                final Map<String, Object> headers = new HashMap<String, Object>();
                headers.put("tenantCode", item.getTenantCode());

                // One message per ticket that was just committed; the same isSend flag applies to
                // every ticket in the list.
                rabbitmqUtils.sendByDirectExchange("syncTicket", paramMap, headers);
            }
        });
    }

    /**
     * 更新提交数据及提交日志
     *
     * @param commitDto
     * @param ticket
     */
    private void executeUpdate(final TicketCommitDto commitDto, final Ticket ticket) {
        // Columns to write for one ticket; they are applied by ticket id and ticket code in
        // updateTicketByParam.
        final Map<String, Object> update = Maps.newHashMap();

        update.put(EntityMeta.Ticket.COMMIT_STATUS.code(), CommitStatusEnum.YES.getCode());
        update.put(EntityMeta.Ticket.COMMIT_USER_ID.code(), commitDto.getUserId());
        update.put(EntityMeta.Ticket.COMMIT_USER_NAME.code(), commitDto.getUserName());
        // Commit time is stored as epoch milliseconds.
        update.put(EntityMeta.Ticket.COMMIT_TIME.code(), System.currentTimeMillis());

        //判断提交时是否点击了无需退回
        if(ValidatorUtil.isNotEmpty(ticket.getBackStatus()) && BackStatus._1.getCode().equals(ticket.getBackStatus())){
            // A ticket with back status _1 is committed as "no return needed": back status becomes
            // _0, and the back type, reason, time and remark are cleared.
            update.put(EntityMeta.Ticket.BACK_STATUS.code(), BackStatus._0.getCode());
            update.put(EntityMeta.Ticket.BACK_TYPE.code(), 0);
            update.put(EntityMeta.Ticket.BACK_REASON.code(), 0);
            update.put(EntityMeta.Ticket.BACK_TIME.code(), 0l);
            update.put(EntityMeta.Ticket.BACK_REMARK.code(), StringUtils.EMPTY);

            // When the request type is 1 and carries a remark, that remark is stored under the
            // BaseBill remark key.
            if(ValidatorUtil.isNotEmpty(commitDto.getType()) && Integer.valueOf(1).equals(commitDto.getType()) && ValidatorUtil.isNotEmpty(commitDto.getBackRemark())){
                update.put(EntityMeta.BaseBill.BACK_REMARK.code(), commitDto.getBackRemark());
            }
            //退回
            if(ValidatorUtil.isEmpty(ticket.getBillCode()) && ExtStatusEnum.VERIFY_BACK.getCode().toString().equals(ticket.getTicketStatus())){
                // Only tickets not yet attached to a bill and in verify-back status move to the
                // unhooked status.
                update.put(EntityMeta.Ticket.TICKET_STATUS.code(), ExtStatusEnum.UN_HOOK.getCode());
            }
        }

        ticketService.updateTicketByParam(ticket.getId(), ticket.getTicketCode(), update);

        //提交记录
        final Integer origStatus = ValidatorUtil.isNotEmpty(ticket.getCommitStatus()) && ValidatorUtil.isInteger(ticket.getCommitStatus()) ?
                Integer.parseInt(ticket.getCommitStatus()) : null;
        // The log records the back status and commit status as they were before this update; a
        // commit status that is not an integer is logged as null. The action label is "无需退回" for
        // request type 1 and "提交" otherwise.
        businessLogMqUtils.addTicketLog(ticket.getTenantId(), ticket.getImageId(), ticket.getBackStatus(), origStatus, CommitStatusEnum.YES.getCode(), (commitDto.getType() != null && commitDto.getType() == 1)?"无需退回":"提交", commitDto.getBackRemark());
    }

    /**
     * Automatic commit: the caller supplies both the tickets and the configuration, and none of
     * the checks in checkCommitCond run.
     */
    @Override
    public void autoCommitTicket(TicketCommitDto commitDto) {
        final List<Ticket> ticketList = commitDto.getTicketList();
        if(ValidatorUtil.isEmpty(ticketList)){
            return;
        }

        final TicketCommitConfig commitConfig = commitDto.getTicketCommitConfig();
        // Image ids are taken from the tickets themselves and may repeat.
        final List<Long> imageIds = ticketList.stream().map(r -> r.getImageId()).collect(Collectors.toList());
        //校验是否存在影像未计算完成单证
        final List<Image> imageList = imageService.selectImages(commitDto.getTenantId(), imageIds, EntityMeta.Image.code());
        final List<Long> unCalculateImageIds = imageList.stream().filter(r ->
                !CalculateStatus._1.getCode().equals(r.getCalculateStatus())).map(r -> r.getId()).collect(Collectors.toList());

        // Uncalculated images are only logged, and their tickets are filtered out below instead of
        // failing the call. For example, tickets on images 1, 2 and 3, with image 2 uncalculated,
        // commit only the tickets of images 1 and 3.
        if(ValidatorUtil.isNotEmpty(unCalculateImageIds)){
            log.info("自动提交存在影像下未计算完成，不可以提交:{}", unCalculateImageIds);
        }

        //过滤存在未计算完成的影像
        final List<Ticket> resultList = ticketList.stream().filter(r ->
                !unCalculateImageIds.contains(r.getImageId())).collect(Collectors.toList());

        // Returns when every ticket's image is still uncalculated.
        if(ValidatorUtil.isEmpty(resultList)){
            return;
        }

        final List<Long> resultImageIds = resultList.stream().map(r -> r.getImageId()).collect(Collectors.toList());
        //修改提交状态
        updateCommitStatus(resultList, commitDto, Integer.valueOf(YesNo._1.getCode()).equals(commitConfig.getSendEnable()));

        //查询附件及销货清单影像
        final List<Long> attachmentImageIdList = imageService.selectTicketAttachmentAndSalesList(commitDto.getTenantId(), resultImageIds,
                EntityMeta.Image.code()).stream().map(Image::getId).collect(Collectors.toList());

        if(ValidatorUtil.isEmpty(attachmentImageIdList)){
            return;
        }

        final List<Ticket> attachmentList = ticketService.selectBaseTicketByImageIds(commitDto.getTenantId(), attachmentImageIdList, EntityMeta.Ticket.code());

        //同步开关配置信息
        boolean attachSend = false;
        // Uncommitted attachment tickets are committed whatever this setting says. They are synced
        // only when the autoCommitTicket setting contains the attachment or sales-list entity code
        // and sendEnable is 1; otherwise attachSend stays false.
        if(ValidatorUtil.isNotEmpty(commitConfig.getAutoCommitTicket()) &&
                (commitConfig.getAutoCommitTicket().contains(EntityMeta.TicketAttachment.code()) || commitConfig.getAutoCommitTicket().contains(EntityMeta.TicketSalesList.code()))){
            attachSend = Integer.valueOf(YesNo._1.getCode()).equals(commitConfig.getSendEnable());
        }

        updateCommitStatus(attachmentList, commitDto, attachSend);
    }

    /**
     * Returns how many cancellations were queued and how many were rejected.
     */
    @Override
    public SubmitCancelResponseDto commitCancel(TicketCommitDto commitDto) {
        if(ValidatorUtil.isEmpty(commitDto.getTicketList())){
            // An empty request yields a response with no counts set.
            return SubmitCancelResponseDto.builder().build();
        }

        final List<Long> imageIds = commitDto.getTicketList().stream().map(r -> r.getImageId()).distinct().collect(Collectors.toList());
        final List<Image> imageList = imageService.selectImages(commitDto.getTenantId(), imageIds, EntityMeta.Image.code());
        // Maps image id to image for the task-id fallback in handleCancelData; for duplicate ids
        // the first image is kept.
        final Map<Long, Image> imageMap = imageList.stream().collect(Collectors.toMap(Image::getId, image -> image, (k1, k2) -> k1));
        //处理撤销参数
        final Tuple2<List<PubSubmitCancelDto>, List<Map<String, Object>>> listTuple2 = handleCancelData(commitDto, imageMap);

        final List<PubSubmitCancelDto> cancelDtos = listTuple2._1;
        final List<Map<String, Object>> updateList = listTuple2._2;

        // With no cancellable ticket, updateList holds only failure remarks, so every entry counts
        // as failed.
        if(ValidatorUtil.isEmpty(cancelDtos)){
            ticketService.updateMulti(updateList, EntityMeta.Ticket.code());
            return SubmitCancelResponseDto.builder().failedCount(listTuple2._2.size()).build();
        }

        // The message is published before the tickets are updated; if publishing throws, no back
        // status or remark is written.
        sendMessage(commitDto.getTenantId(), commitDto.getUserCode(), cancelDtos);
        //更新单证退回表
        ticketService.updateMulti(updateList, EntityMeta.Ticket.code());
        // updateList has one entry per ticket and cancelDtos one per accepted ticket, so their
        // difference is the rejected count. For example, 5 tickets of which 2 fail checkCancelCond
        // give successfulCount 3 and failedCount 2.
        return SubmitCancelResponseDto.builder().successfulCount(cancelDtos.size()).failedCount(updateList.size() - cancelDtos.size()).build();
    }

    /**
     * 组装撤销参数
     * @param commitDto
     * @param imageMap
     * @return
     */
    private  Tuple2<List<PubSubmitCancelDto>, List<Map<String, Object>>> handleCancelData(TicketCommitDto commitDto, Map<Long, Image> imageMap){
        final List<PubSubmitCancelDto> cancelDtos = new ArrayList<>();
        final List<Map<String, Object>> updateList = new ArrayList<>();
        // One extendInfo object is shared by every cancel DTO; it carries the current user's code
        // when that code is present.
        final JSONObject extendInfo = new JSONObject();
        //获取用户信息
        final IAuthorizedUser authorizedUser = UserInfoHolder.get();
        String userCode=authorizedUser.getUserCode();
        if(ValidatorUtil.isNotEmpty(userCode)) {
            extendInfo.put("userCode",userCode);
        }
        commitDto.getTicketList().forEach(r -> {

            final Map<String, Object> updateMap = new HashMap<>();
            updateMap.put(EntityMeta.Ticket.ID.code(), r.getId());

            // An empty message means the ticket may be cancelled.
            String failMsg = checkCancelCond(r);
            if(ValidatorUtil.isNotEmpty(failMsg)){
                // Rejected tickets get only the reason in their back remark, and their back status
                // is left unchanged.
                updateMap.put(EntityMeta.Ticket.BACK_REMARK.code(), failMsg);
                updateList.add(updateMap);
                return;
            }

            PubSubmitCancelDto pubSubmitCancelDto = new PubSubmitCancelDto();
            pubSubmitCancelDto.setTenantId(String.valueOf(commitDto.getTenantId()));
            pubSubmitCancelDto.setUserId(String.valueOf(commitDto.getUserId()));
            pubSubmitCancelDto.setUserName(commitDto.getUserName());
            // Image id sent downstream: reserved2 when set, otherwise the image's task id,
            // otherwise left unset.
            if(ValidatorUtil.isNotEmpty(r.getReserved2())){
                pubSubmitCancelDto.setImageId(r.getReserved2());
            }else if(null != imageMap && imageMap.get(r.getImageId()) != null){
                final String taskId = imageMap.get(r.getImageId()).getTaskId();
                pubSubmitCancelDto.setImageId(taskId);
            }

            // reserved1 takes the place of the ticket's own id when set. Whichever is used must
            // parse as a long for the collection id, or Long.valueOf throws and the whole cancel
            // fails.
            final String ticketId = Optional.ofNullable(r.getReserved1()).orElse(String.valueOf(r.getId()));
            pubSubmitCancelDto.setTicketId(ticketId);
            pubSubmitCancelDto.setCollectionId(Long.valueOf(ticketId));
            pubSubmitCancelDto.setUserTime(System.currentTimeMillis());
            pubSubmitCancelDto.setExtendInfo(extendInfo);
            cancelDtos.add(pubSubmitCancelDto);

            // Back status _3 marks the ticket as being cancelled, and checkCancelCond rejects it
            // on any repeated cancel.
            updateMap.put(EntityMeta.Ticket.BACK_STATUS.code(), BackStatus._3.getCode());
            updateList.add(updateMap);
        });

        return Tuple.of(cancelDtos, updateList);
    }

    /**
     * 撤销校验
     * @param ticket
     */
    private String checkCancelCond(final Ticket ticket){
        // Conditions are tested in order and the first match supplies the message. A null or empty
        // commit status passes the first test.
        String failMsg = "";
        //未提交
        if(CommitStatus._0.getCode().equals(ticket.getCommitStatus())){
            failMsg = "未提交的发票不能撤销";
        }
        //报销完成
        else if(ReimbursementStatus._2.getCode().equals(ticket.getReimbursementStatus())){
            failMsg = "报销完成的发票不能撤销";
        }
        //正在撤销中
        else if(BackStatus._3.getCode().equals(ticket.getBackStatus())){
            failMsg = "正在撤销中，请勿重复撤销";
        }

        return failMsg;
    }

    /**
     * 发送撤销消息
     * @param tenantId
     * @param userCode
     * @param cancelDtos
     */
    private void sendMessage(final Long tenantId, final String userCode, final List<PubSubmitCancelDto> cancelDtos){
        Map<String,String> tagKvs= Maps.newHashMap();
        tagKvs.put(TENANT_ID_KEY,String.valueOf(tenantId));
        // A random business number, new for each call.
        tagKvs.put(BUSINESS_KEY,UUID.randomUUID().toString());
        tagKvs.put(TRANSNO_KEY,userCode);
        // payLoadId joins the tenant id and today's date, so every cancellation of a tenant on the
        // same day shares it.
        tagKvs.put(PAY_LOAD_ID,String.format("%s_%s", tenantId, DateUtil.format(new Date(), "yyyyMMdd")));
        String description = "撤销发票下发集成";
        // All accepted tickets go as one JSON array in a single sealed message.
        String sealedMessage = JsonUtil.toJsonString(cancelDtos);
        String requestName = "syncTicketStatus";
        pubSubUtils.sendSealedMessage(tenantId, description, requestName, tagKvs, sealedMessage);
    }

    /**
     * Every collaborator is supplied through this constructor.
     */
    public TicketCommitFacadeImpl(DictionaryService dictionaryService, ImageService imageService, TicketService ticketService, MQUtils rabbitmqUtils, BusinessLogMqUtils businessLogMqUtils, TicketSupport ticketSupport, PubSubUtils pubSubUtils) {
        this.dictionaryService = dictionaryService;
        this.imageService = imageService;
        this.ticketService = ticketService;
        this.rabbitmqUtils = rabbitmqUtils;
        this.businessLogMqUtils = businessLogMqUtils;
        this.ticketSupport = ticketSupport;
        this.pubSubUtils = pubSubUtils;
    }
}
