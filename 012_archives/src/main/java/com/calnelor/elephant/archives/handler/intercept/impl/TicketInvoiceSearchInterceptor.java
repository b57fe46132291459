/*
 * Adjusts ticket-invoice searches on two pages. On the electron-wallet page, before the search, a
 * voucher_no or archive_no condition is turned into an id IN condition. This is done by looking up
 * archive index relations and keeping those whose entity type is ticket invoice. On the
 * archives-sorting-ticket page, after the search, each row gets the bill number of its parent
 * bill. The parent is found through RelationRepository and the bill through BillRepository.
 */
package com.calnelor.elephant.archives.handler.intercept.impl;

import com.alibaba.druid.util.StringUtils;
import com.calnelor.elephant.archives.core.business.entity.BillEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.management.context.repository.BillRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;
import com.calnelor.elephant.archives.core.business.util.RequestParser;
import com.calnelor.elephant.archives.handler.intercept.AbsPageSearchStrategyInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.MetaCodeInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.PageInterceptor;
import com.calnelor.elephant.archives.handler.intercept.enums.ConfigPageCodeEnum;
import com.calnelor.elephant.archives.handler.intercept.enums.StrategyEnum;
import com.calnelor.elephantarchives.dict.CustodyFormType;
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

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Component;

@Component
@MetaCodeInterceptor(entity = EntityEnum.INVOICE)
@Slf4j
public class TicketInvoiceSearchInterceptor extends AbsPageSearchStrategyInterceptor {

    private final RelationRepository relationRepository;
    private final BillRepository billRepository;

    /**
     * For each invoice row, finds the parent archive index under custody form _1 and loads the
     * bill by that index's entity id. Rows whose bill is not found are left without a bill number.
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.ARCHIVES_SORTING_TICKET, strategy = StrategyEnum.AFTER)
    public void fillBillNo(ConditionSearchCmd cmd, Either<String, Tuple2<Integer, List<Map<String, Object>>>> result) {
        result.get()._2.forEach(map -> {
            ArchiveIndex parentByChildId = relationRepository.getParentByChildId(MapUtils.getLong(map, EntityMeta.TicketInvoice.ID.code()),
                    ArchivesTypeEnum.TICKET_INVOICE, CustodyFormType._1);
            BillEntity billEntity = billRepository.findEntityById(parentByChildId.getEntityId());
            if (billEntity == null) {
                return;
            }
            // The bill number is stored under the original-bill field code, so the invoice row
            // carries a field named as it is on the bill entity.
            map.put(EntityMeta.OriginalBill.BILL_NO.code(), billEntity.getBillNo());
        });
    }

    /**
     * Turns a voucher_no or archive_no filter into a filter on invoice ids before the search runs.
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.ELECTRON_WALLET, strategy = StrategyEnum.PRE)
    public void electronWalletPre(ConditionSearchCmd cmd) {
        String voucherNo = "voucher_no";
        String archiveNo = "archive_no";
        RequestParser requestParser = RequestParser.parse(cmd.getConditionQueryRequest());
        // If neither field is in the conditions, the request is left unchanged.
        if (requestParser.containsFieldCode(voucherNo) ||
                requestParser.containsFieldCode(archiveNo)) {
            // A field that is not in the conditions is passed to the lookup as an empty string.
            String voucherNoValue = "";
            String archiveValue = "";
            if (requestParser.getField(voucherNo).isPresent()) {
                // Only the first value of a multi-valued condition is used.
                voucherNoValue = requestParser.getField(voucherNo).get().getValue().stream()
                        .findFirst().get();
            }
            if (requestParser.getField(archiveNo).isPresent()) {
                archiveValue = requestParser.getField(archiveNo).get().getValue().stream()
                        .findFirst().get();
            }
            List<ArchiveIndex> archiveIndexList = relationRepository.findRelationInfoByVolumeNoOrArchiveNo(voucherNoValue,
                    archiveValue);

            // Entity types are stored as strings, so the enum value is turned into text before the
            // comparison; only ticket-invoice relations supply ids.
            List<Long> entityIds = archiveIndexList.stream().filter(x -> StringUtils
                    .equals(ArchivesTypeEnum.TICKET_INVOICE.getValue() + "", x.getEntityType()))
                    .map(ArchiveIndex::getEntityId).collect(Collectors.toList());

            // The IN list is never empty: with no matching invoice it holds only -1.
            requestParser.field(EntityMeta.TicketInvoice.ID.code(), ConditionOp.in,
                    entityIds.isEmpty() ? Collections.singleton(-1) : entityIds);
        }

    }

    /**
     * Spring passes both repositories through this constructor, and the final fields are set only
     * here.
     */
    public TicketInvoiceSearchInterceptor(RelationRepository relationRepository, BillRepository billRepository) {
        this.relationRepository = relationRepository;
        this.billRepository = billRepository;
    }
}
