/*
 * Rewrites and enriches base voucher searches for two pages. Before the ticket-sorting search,
 * invoice number and invoice code conditions become an id condition on the vouchers whose archive
 * index entries match that invoice. After the account-manager search, the returned rows go to
 * CommonSupport.setExceptionList.
 */
package com.calnelor.elephant.archives.handler.intercept.impl;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.Invoice;
import com.calnelor.elephant.archives.core.business.management.context.service.CommonService;
import com.calnelor.elephant.archives.core.business.util.RequestParser;
import com.calnelor.elephant.archives.handler.CommonSupport;
import com.calnelor.elephant.archives.handler.intercept.AbsPageSearchStrategyInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.MetaCodeInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.PageInterceptor;
import com.calnelor.elephant.archives.handler.intercept.enums.ConfigPageCodeEnum;
import com.calnelor.elephant.archives.handler.intercept.enums.StrategyEnum;
import com.calnelor.elephantarchives.entity.ArchiveIndex;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 档案分拣 拦截
 */
@Component
@MetaCodeInterceptor(entity = EntityEnum.BASE_VOUCHER)
public class BaseVoucherSearchInterceptor extends AbsPageSearchStrategyInterceptor {

    private static final Logger log = LoggerFactory.getLogger(BaseVoucherSearchInterceptor.class);
    /**
     * Finds archive index entries by invoice number and code.
     */
    private final CommonService commonService;
    private final CommonSupport commonSupport;

    @PageInterceptor(strategy = StrategyEnum.PRE, pageCode = ConfigPageCodeEnum.ARCHIVES_SORTING_TICKET)
    public void pre(ConditionSearchCmd cmd) {
        // Field codes the request is checked for; either one alone is enough to start the lookup.
        String invoiceNo = "invoiceNo";
        String invoiceCode = "invoiceCode";
        RequestParser requestParser = RequestParser.parse(cmd.getConditionQueryRequest());
        if (requestParser.containsFieldCode(invoiceNo) || requestParser.containsFieldCode(invoiceCode)) {
            Invoice.InvoiceBuilder builder = Invoice.builder();
            if (requestParser.getField(invoiceNo).isPresent()) {
                // Precondition: the condition holds at least one value, as findFirst().get()
                // throws on an empty list; only the first value is taken.
                builder.invoiceNo(requestParser.getField(invoiceNo).get().getValue().stream().findFirst().get());
            }
            if (requestParser.getField(invoiceCode).isPresent()) {
                builder.invoiceCode(requestParser.getField(invoiceCode).get().getValue().stream().findFirst().get());
            }
            // An invoice missing one of the two fields is built with only the other set.
            List<Long> voucherIds = commonService.findArchiveIndexByTicket(builder.build()).stream().map(ArchiveIndex::getVoucherId).collect(Collectors.toList());
            // When no voucher matches, the condition becomes id in {-1} rather than an empty
            // collection.
            requestParser.field(EntityMeta.BaseVoucher.ID.code(),ConditionOp.in,voucherIds.isEmpty() ? Collections.singleton(-1) : voucherIds);
        }

    }

    /**
     * 查询之后 设置异常列表
     * @param cmd
     * @param either
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.ACCOUNT_MANAGER,strategy = StrategyEnum.AFTER)
    public void afterAccountManager(ConditionSearchCmd cmd, Either<String, Tuple2<Integer, List<Map<String, Object>>>> either){
        // Needs a Right result, as get() on a Left throws; the same step runs for attachments on
        // this page.
        commonSupport.setExceptionList(either.get()._2);
    }


    /**
     * Constructor injection of the two collaborators.
     */
    public BaseVoucherSearchInterceptor(CommonService commonService, CommonSupport commonSupport) {
        this.commonService = commonService;
        this.commonSupport = commonSupport;
    }

}
