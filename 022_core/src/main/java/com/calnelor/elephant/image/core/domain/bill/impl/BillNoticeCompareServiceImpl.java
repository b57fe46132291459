/*
 * Builds and sends the audit-comparison email for a bill, addressed only to the bill creator's
 * email. It resolves the bill's audit status and renders the subject from the config's comparison
 * subject template. It then adds body variables and lets noticeType COMPARE choose the body
 * template through getTemplate. The result of sendEmail from the base class is returned unchanged.
 */
package com.calnelor.elephant.image.core.domain.bill.impl;

import com.google.common.collect.Maps;
import com.calnelor.elephant.image.core.business.application.config.common.domain.BillNoticeConfig;
import com.calnelor.elephant.image.core.business.application.config.common.enums.NoticeTypeEnum;
import com.calnelor.elephant.image.core.domain.bill.AbstractBillNoticeService;
import com.calnelor.general.message.model.MessageContext;
import com.calnelor.imagesaas.dict.AuditStatus;
import com.calnelor.imagesaas.entity.BaseBill;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;

import jetbrick.template.JetEngine;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BillNoticeCompareServiceImpl extends AbstractBillNoticeService {

    @Override
    protected boolean check() {
        return false;
    }

    @Override
    protected NoticeTypeEnum noticeType() {
        return NoticeTypeEnum.COMPARE;
    }

    @Override
    protected Tuple2<Boolean, String> sendNotice(BillNoticeConfig noticeConfig, BaseBill bill,
        String content) {
        // A status code that AuditStatus cannot resolve stops here with a false result and a
        // message naming the bill code and raw status, so no email is built.
        AuditStatus auditStatus = AuditStatus.fromCode(bill.getAuditStatus());
        if (null == auditStatus) {
            return Tuple.of(false, String.format("单据[%s]稽核状态[%s]", bill.getBillCode(), bill.getAuditStatus()));
        }
        Map<String, Object> holder = Maps.newHashMap();
        holder.put("bill", bill);
        holder.put("auditStatus", auditStatus.getDesc());

        // The subject is rendered while holder has only bill and auditStatus, so the entries added
        // below reach the body template only.
        StringWriter out = new StringWriter();
        JetEngine.create().createTemplate(noticeConfig.getSubjectCompareTpl()).render(holder, out);

        String subject = out.toString();
        holder.put("billCreateUser", bill.getBillCreateUser());
        holder.put("billReceiveUser", bill.getScanUserName());
        holder.put("billCode", bill.getBillCode());
        // The error variable carries the same status description as auditStatus.
        holder.put("error", auditStatus.getDesc());
        MessageContext messageContext = MessageContext.builder()
            .tenantId(bill.getTenantId())
            .subject(subject)
            .receiverList(Collections.singletonList(bill.getBillCreateEmail()))
            .content(noticeType().getTemplate(noticeConfig, holder))
            .build();
        return sendEmail(messageContext);
    }


}
