/*
 * Sends the receive notice email for a bill to its creator's address. The subject comes from the
 * config's receive subject template, rendered with only the bill. The body template, chosen
 * through noticeType RECEIVE, also gets the user names, the bill code and the passed-in content.
 * When the bill carries ticket exception or warning codes, it gets an error text built from them
 * as well. The result of sendEmail in the base class is returned unchanged.
 */
package com.calnelor.elephant.image.core.domain.bill.impl;

import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.calnelor.elephant.image.core.business.application.config.common.domain.BillNoticeConfig;
import com.calnelor.elephant.image.core.business.application.config.common.enums.NoticeTypeEnum;
import com.calnelor.elephant.image.core.domain.bill.AbstractBillNoticeService;
import com.calnelor.general.message.model.MessageContext;
import com.calnelor.imagesaas.dict.TicketCheckOptions;
import com.calnelor.imagesaas.entity.BaseBill;

import io.vavr.Tuple2;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import jetbrick.template.JetEngine;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BillNoticeReceiveServiceImpl extends AbstractBillNoticeService {

    @Override
    protected boolean check() {
        return true;
    }

    @Override
    protected NoticeTypeEnum noticeType() {
        return NoticeTypeEnum.RECEIVE;
    }

    @Override
    protected Tuple2<Boolean, String> sendNotice(BillNoticeConfig noticeConfig, BaseBill bill,
        String content) {
        Map<String, Object> holder = Maps.newHashMap();
        holder.put("bill", bill);

        StringWriter out = new StringWriter();
        JetEngine.create().createTemplate(noticeConfig.getSubjectReceiveTpl()).render(holder, out);

        // Entries put after this point are seen by the body template only, not by the subject.
        String subject = out.toString();
        holder.put("billCreateUser", bill.getBillCreateUser());
        holder.put("billReceiveUser", bill.getScanUserName());
        holder.put("billCode", bill.getBillCode());
        // A null content becomes an empty string, so the body template always finds the variable.
        holder.put("content", StringUtils.defaultString(content, ""));
        String errors = "";
        // Exception codes arrive as one comma-separated string; each code is mapped to its
        // TicketCheckOptions description and the results are joined with a full-width semicolon,
        // e.g. codes a,b give descA；descB.
        if (StringUtils.isNotBlank(bill.getTicketException())) {
            errors = Splitter.on(",").splitToList(bill.getTicketException()).stream().map(p ->
                Optional.ofNullable(TicketCheckOptions
                    .fromCode(p))
                    .map(TicketCheckOptions::getDesc)
                    .orElse(null))
                .collect(Collectors.joining("；"));
        }
        // Warnings are appended after the exceptions, with a separator added only when the
        // exceptions already produced text.
        if (StringUtils.isNotBlank(bill.getTicketWarning())) {
            if (StringUtils.isNotBlank(errors)) {
                errors += "；";
            }
            errors += Splitter.on(",").splitToList(bill.getTicketWarning()).stream().map(p ->
                Optional.ofNullable(TicketCheckOptions
                    .fromCode(p))
                    .map(TicketCheckOptions::getDesc)
                    .orElse(null))
                .collect(Collectors.joining("；"));
        }
        // The error variable is set only when some text was collected, so a bill with no exception
        // or warning codes leaves it out of the holder entirely.
        if (StringUtils.isNotBlank(errors)) {
            holder.put("error", StringUtils.defaultString(errors, ""));
        }

        MessageContext messageContext = MessageContext.builder()
            .tenantId(bill.getTenantId())
            .subject(subject)
            .receiverList(Collections.singletonList(bill.getBillCreateEmail()))
            .content(noticeType().getTemplate(noticeConfig, holder))
            .build();
        return sendEmail(messageContext);
    }
}
