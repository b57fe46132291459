/*
 * Reverses the hooking of tickets to bills for one tenant. It finds tickets by bill codes and/or
 * image ids and maps each ticket to a main image. It then deletes the copy tickets and copy images
 * that point at those main images, and resets the main images and their tickets to an unbound
 * state. Finally it clears the per-image amount keys in Redis and zeroes the counters on every
 * bill touched along the way. A StringBuilder collects a trace of each step and becomes the
 * response text. The steps run in order, and earlier deletes and updates stay in place if a later
 * step returns early.
 */
package com.calnelor.elephant.image.controller.devops.process;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.RestoreHookTicketRequest;
import com.calnelor.elephant.image.core.business.application.collect.bill.service.BillService;
import com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class RestoreHookTicketProcess extends AbstractProcess<RestoreHookTicketRequest, Object> {

    private static final Logger log = LoggerFactory.getLogger(RestoreHookTicketProcess.class);
    private final ImageService imageService;
    private final TicketService ticketService;
    private final RedisTemplate redisTemplate;
    private final BillService billService;

    public RestoreHookTicketProcess(ImageService imageService, TicketService ticketService, RedisTemplate redisTemplate, BillService billService) {
        this.imageService = imageService;
        this.ticketService = ticketService;
        this.redisTemplate = redisTemplate;
        this.billService = billService;
    }

    @Override
    protected void check(RestoreHookTicketRequest request) throws ValidationException {
        // Both bill codes and image ids arrive as comma-separated strings that process splits
        // itself, so this check only ensures there is something to split.
        super.check(request);

        checkEmpty(request.getTenantId(), "租户Id不能为空");
        checkAllEmpty("单据号和影像id不能都为空", request.getBillCodes(), request.getImageIds());
    }

    @Override
    protected CommonResponse<Object> process(RestoreHookTicketRequest request) throws RuntimeException {
        log.info("接收到还原请求：{}", JSON.toJSONString(request));

        StringBuilder message = new StringBuilder();
        message.append("接收到请求，tenantId:")
                .append(request.getTenantId())
                .append(", billCodes:")
                .append(request.getBillCodes())
                .append(", imageIds:")
                .append(request.getImageIds())
                .append(";");

        // 根据条件查询ticket
        RequestBuilder ticketRequestBuilder = new RequestBuilder();
        // The string is split on commas with no trimming, so "A,B" gives ["A","B"] but "A, B"
        // gives ["A"," B"].
        if (StringUtils.isNotBlank(request.getBillCodes())) {
            ticketRequestBuilder.field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.in, request.getBillCodes().split(","));
        }

        // When both inputs are given, both conditions go into the same builder, so one query is
        // filtered by both.
        if (StringUtils.isNotBlank(request.getImageIds())) {
            ticketRequestBuilder.field(EntityMeta.Ticket.IMAGE_ID.code(), ConditionOp.in, request.getImageIds().split(","));
        }

        // Gathers bill codes from the matched tickets, the deleted copies and the main tickets;
        // this set decides which bills get their counters reset at the end.
        final Set<String> billCodes = new HashSet<>();
        List<Ticket> tickets = ticketService.selectTicketByParams(request.getTenantId(), ticketRequestBuilder, EntityMeta.Ticket.code());
        if (CollectionUtils.isEmpty(tickets)) {
            message.append("无法查询到可操作数据。");
            return CommonResponse.failed(message.toString());
        }
        tickets.forEach(t -> billCodes.add(t.getBillCode()));

        // A positive mainImageId wins; otherwise the ticket's own image id is used. For example,
        // mainImageId 5 gives 5, while mainImageId 0 with imageId 17 gives 17. distinct() drops
        // repeats when several tickets share a main image.
        List<Long> mainImageIds = tickets.stream().map(x -> x.getMainImageId() != null && x.getMainImageId() > 0 ? x.getMainImageId() : x.getImageId()).distinct()
                .collect(Collectors.toList());
        message.append("已查询到主ImageId：")
                .append(mainImageIds)
                .append(";");

        //根据影像，删除副本发票
        RequestBuilder copyRequestBuilder = new RequestBuilder().field(EntityMeta.Ticket.MAIN_IMAGE_ID.code(), ConditionOp.in, mainImageIds);
        // Copies are the tickets whose MAIN_IMAGE_ID is one of the resolved main ids, including
        // ones the first query did not match.
        List<Ticket> copyTickets = ticketService.selectTicketByParams(request.getTenantId(), copyRequestBuilder, EntityMeta.Ticket.code());
        if (CollectionUtils.isNotEmpty(copyTickets)) {
            List<Long> copyTicketIds = copyTickets.stream().map(Ticket::getId).collect(Collectors.toList());
            List<Long> copyImageIds = copyTickets.stream().map(Ticket::getImageId).collect(Collectors.toList());

            // Copy images are deleted before their tickets, and both are removed by id in bulk.
            imageService.deleteMulti(copyImageIds, EntityMeta.Image.code());
            ticketService.deleteMulti(copyTicketIds, EntityMeta.Ticket.code());
            message.append("清理复制发票：【");
            copyTickets.forEach(x -> {
                message.append("单据号：").append(x.getBillCode())
                        .append("发票代码：").append(x.getInvoiceCode())
                        .append(",发票号码：").append(x.getInvoiceNo())
                        .append(";");
            });
            message.append("】;");
            // Copies can belong to other bills, so their bill codes are also queued for the
            // counter reset.
            copyTickets.forEach(t -> billCodes.add(t.getBillCode()));
        }

        // 恢复影像
        Map<String, Object> imageUpdate = new HashMap<>();
        // "-" stands for "no bill" on images and tickets; it is removed from billCodes before the
        // bills are reset.
        imageUpdate.put(EntityMeta.Image.BILL_CODE.code(), "-");
        int imageCount = imageService.updateMulti(mainImageIds, imageUpdate, EntityMeta.Image.code());

        // 根据影像，查询ticket
        List<Ticket> mainTickets = ticketService.selectBaseTicketByImageIds(request.getTenantId(), mainImageIds, EntityMeta.Ticket.code());
        // This early return carries only a fixed text, not the collected trace, even though copies
        // were already deleted and main images updated above.
        if (CollectionUtils.isEmpty(mainTickets)) {
            return CommonResponse.failed("无法查询到可操作数据");
        }

        // 还原ticket
        List<Map<String, Object>> ticketUpdates = mainTickets.stream().map(x -> {
            Map<String, Object> ticketUpdate = new HashMap<>();
            ticketUpdate.put(EntityMeta.Ticket.ID.code(), x.getId());
            // mainTickets was read before this update, so its getBillCode() still returns the bill
            // code from before the reset, which is what gets added to billCodes later.
            ticketUpdate.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
            ticketUpdate.put(EntityMeta.Ticket.IS_HOOKED.code(), YesNo._0.getCode());
            ticketUpdate.put(EntityMeta.Ticket.HOOK_TIME.code(), EmptyValue.emptyValue);
            ticketUpdate.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), EmptyValue.emptyValue);
            ticketUpdate.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), 0L);
            // Only invoice tickets get their amounts restored: used goes back to 0 and the balance
            // goes back to the full amount with tax, so a 100.00 invoice gets a balance of 100.00
            // again.
            if (EntityMeta.TicketInvoice.code().equals(x.getTicketCode())) {
                ticketUpdate.put(EntityMeta.Ticket.USED_AMOUNT.code(), 0);
                ticketUpdate.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), x.getAmountWithTax());
            }

            return ticketUpdate;
        }).collect(Collectors.toList());
        int ticketCount = ticketService.updateMulti(ticketUpdates, EntityMeta.Ticket.code());

        message.append("还原发票：【");
        mainTickets.forEach(x -> {
            message.append("单据号：").append(x.getBillCode())
                    .append("发票代码：").append(x.getInvoiceCode())
                    .append(",发票号码：").append(x.getInvoiceNo())
                    .append(";");
        });
        message.append("】;");

        // 清除redis
        List<String> balanceAmountKeys = mainImageIds.stream().map(x -> String.format("imageIdForBalanceAmount:%s", x)).collect(Collectors.toList());
        // Removes one key per main image, in the form "imageIdForBalanceAmount:<id>".
        redisTemplate.delete(balanceAmountKeys);

        mainImageIds.forEach(x -> {
            // The used-amount keys carry a suffix after the id, so they are found by pattern; for
            // id 17 this matches every key starting with "imageIdForUsedAmount:17_".
            String usedAmountKey = String.format("imageIdForUsedAmount:%s_*", x);
            Set<String> keys = redisTemplate.keys(usedAmountKey);
            if (!keys.isEmpty()) {
                redisTemplate.delete(keys);
            }
        });

        mainTickets.forEach(t -> billCodes.add(t.getBillCode()));

        // Tickets that were never bound carry "-", which is not a real bill and must not be looked
        // up.
        billCodes.remove("-");

        //重置单据影像数，首先获取单据号，
        if (ValidatorUtil.isNotEmpty(billCodes)) {
            //根据单据号查询单据
            List<BaseBill> bills = billService.selectBillDataByBillCodes(request.getTenantId(), new ArrayList<>(billCodes), EntityMeta.BaseBill.code());

            if (CollectionUtils.isNotEmpty(bills)) {
                Map<String, Object> billUpdate = new HashMap<>();
                // All four counters are set to 0 outright, not recounted, no matter what other
                // images the bill still has.
                billUpdate.put(EntityMeta.BaseBill.IMAGE_COUNT.code(), 0);
                billUpdate.put(EntityMeta.BaseBill.TICKET_COUNT.code(), 0);
                billUpdate.put(EntityMeta.BaseBill.ELECTRIC_COUNT.code(), 0);
                billUpdate.put(EntityMeta.BaseBill.PAPER_COUNT.code(), 0);

                // The same update map is reused for every bill, with one update call per bill id.
                bills.forEach(b -> billService.updateBillByParam(b.getId(), billUpdate, EntityMeta.BaseBill.code()));
                message.append("重置单据：")
                        .append(billCodes)
                        .append("影像发票数量为0；");
            }
        }

        // The counts are the totals returned by the two updateMulti calls for images and tickets.
        message.append(String.format("还原影像%s个，还原单证%s个。", imageCount, ticketCount));

        return CommonResponse.ok(message.toString());
    }
}
