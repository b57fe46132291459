/*
 * Groups paper, corporate-business invoices into account-voucher archives, and lets callers add
 * invoices to a voucher, remove them, cancel a grouping or submit it. combination, addInvoice and
 * removeInvoice all end in combinationExecute, which checks the invoices, gets the voucher, writes
 * the relations and sets sorting status _5. addInvoice and removeInvoice first rebuild the
 * voucher's full invoice id list from its archive indexes, so each change re-checks the whole
 * group. cancelCombination and submit hand their ids straight to the inherited AbstractSortService
 * helpers.
 */
package com.calnelor.elephant.archives.core.facade.application.sorting;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.archives.core.business.entity.AccountVoucherEntity;
import com.calnelor.elephant.archives.core.business.entity.TicketInvoiceEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.infrastructure.port.CompanyService;
import com.calnelor.elephant.archives.core.business.management.context.repository.AccountVoucherRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.InvoiceTicketService;
import com.calnelor.elephant.archives.core.business.management.context.service.RelationAppService;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.dto.sort.InvoiceOperateDto;
import com.calnelor.elephantarchives.dict.ArchivesType;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.dict.CustodyFormType;
import com.calnelor.elephantarchives.dict.VolumeStatus;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.entity.ArchiveIndex;
import com.calnelor.elephantarchives.entity.OriginalTicket;
import com.calnelor.elephantarchives.entity.TicketInvoice;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class ArchivesSortingFacadeImpl extends AbstractSortService implements ArchivesSortingFacade {

    private static final Logger log = LoggerFactory.getLogger(ArchivesSortingFacadeImpl.class);

    private final InvoiceTicketService invoiceTicketService;

    private final CompanyService companyService;

    private final RelationRepository relationRepository;

    private final AccountVoucherRepository accountVoucherRepository;

    private final RelationAppService relationAppService;

    @Override
    @OqsTransactional
    public String cancelCombination(List<Long> ids) {
        return removeArchive(ids);
    }

    @Override
    public void submit(List<Long> ids) {
        voucherSubmit(ids);
    }

    /**
     * A null voucher id makes combinationExecute build a new virtual archive instead of loading an
     * existing voucher.
     */
    @Override
    @OqsTransactional
    public void combination(List<Long> ids) {
        combinationExecute(ids, null);
    }

    /**
     * Shared by combination, addInvoice and removeInvoice: ids must be the complete invoice list
     * the voucher should end up with, and voucherId is null for a new archive or the id of the
     * voucher being edited.
     */
    private void combinationExecute(List<Long> ids, Long voucherId) {
        List<TicketInvoiceEntity> ticketInvoices = checkInvoiceExist(ids);
        //检查发票会计资料类型
        long count = ticketInvoices.stream().map(OriginalTicket::getAccountDataTypeNo).distinct().count();
        ValidateUtils.checkArgument(count > 1, "所选会计资料不是同一资料类型!");
        //检查发票公司代码
        count = ticketInvoices.stream().map(OriginalTicket::getCompanyCode).distinct().count();
        ValidateUtils.checkArgument(count > 1, "所选会计资料不在同一公司!");
        //检查发票是否为纸质和业务类型是否为对公业务，且是否在待整理中
        Set<Long> linkedIds = linkedIds(voucherId, ArchivesTypeEnum.TICKET_INVOICE);
        ticketInvoices.forEach(entity -> {
            // Custody form types _2 and _3 are the case the message reports as non-paper.
            ValidateUtils.checkArgument(!Arrays.asList(CustodyFormType._2.getCode(), CustodyFormType._3.getCode()).contains(entity.getCustodyFormType()), String.format("发票号码:%s , 发票代码: %s ,非纸质!", entity.getInvoiceNo(), entity.getInvoiceCode()));
            // Any business type other than _1 is the case the message reports as not corporate
            // business.
            ValidateUtils.checkArgument(!BusinessType._1.getCode().equals(entity.getBusinessType()), String.format("发票号码:%s , 发票代码: %s ,不是对公业务!", entity.getInvoiceNo(), entity.getInvoiceCode()));
            // Status _4 passes, and status _5 passes only for an invoice already linked to this
            // voucher; an invoice grouped into another voucher (_5, not linked) fails.
            ValidateUtils.checkArgument(!VolumeStatus._4.getCode().equals(entity.getSortingStatus())
                    && !(linkedIds.contains(entity.getId()) && VolumeStatus._5.getCode().equals(entity.getSortingStatus())),
                    String.format("发票号码:%s , 发票代码: %s ,未在待整理中!", entity.getInvoiceNo(), entity.getInvoiceCode()));
        });

        // The first loaded invoice serves as the template for a new archive, with custody form
        // type forced to _2 and business type forced to _1; the template is used only when
        // voucherId is null.
        JSONObject jsonObject = new JSONObject(ToMapConverter.entity2map(ticketInvoices.get(0)));
        jsonObject.put(EntityMeta.BaseVoucher.CUSTODY_FORM_TYPE.code(), CustodyFormType._2.getCode());
        jsonObject.put(EntityMeta.BaseVoucher.BUSINESS_TYPE.code(), BusinessType._1.getCode());
        //生成档案
        AccountVoucherEntity accountVoucherEntity;
        if(voucherId != null) {
            AccountVoucher accountVoucher = accountVoucherRepository.getById(voucherId);
            ValidateUtils.checkNotNull(accountVoucher,"无此档案！");
            accountVoucherEntity = ToMapConverter.map2entity(accountVoucher.toOQSMap(), AccountVoucherEntity.class);
        } else {
            accountVoucherEntity = generateVirtualArchives(jsonObject, ArchivesType._3);
        }
        // Covers both paths, so a null entity from generateVirtualArchives fails here before any
        // relation is written.
        ValidateUtils.checkArgument(accountVoucherEntity == null, "无此档案！");
        //生成档案关联关系
        List<Tuple2<Long, Integer>> archiveIds = ids.stream().map(id -> Tuple.of(id, ArchivesTypeEnum.TICKET_INVOICE.getValue())).collect(Collectors.toList());
        generateRelation(accountVoucherEntity, archiveIds, null);

        //更新发票关联状态
        updateSortingStatusByVoucherId(accountVoucherEntity.getId(), VolumeStatus._5);
    }

    /**
     * Loads all invoices in one call and checks each requested id against an id-keyed map, so one
     * missing id fails the whole request. Collectors.toMap throws IllegalStateException if the
     * service returns two rows with the same id. The list keeps the service's order, which decides
     * the template invoice in combinationExecute. If the service returns no rows for an empty ids
     * list, get(0) there throws IndexOutOfBoundsException.
     */
    private List<TicketInvoiceEntity> checkInvoiceExist(List<Long> ids) {
        List<TicketInvoiceEntity> list = invoiceTicketService.listInvoices(ids);
        Map<Long, TicketInvoice> map = list.stream().collect(Collectors.toMap(TicketInvoice::getId, v -> v));
        ids.forEach(id -> {
            ValidateUtils.checkNotNull(map.get(id), "未查询到该发票:" + id);
        });
        return list;
    }

    /**
     * The voucher must have archive indexes. The new list is the dto ids followed by the voucher's
     * current invoice ids. For example, with invoices 10 and 11 already linked and 12 added,
     * combinationExecute re-checks [12, 10, 11].
     */
    @Override
    @OqsTransactional
    public void addInvoice(@Valid InvoiceOperateDto dto) {
        List<ArchiveIndex> archiveIndexes = relationRepository.findArchiveIndexes(dto.getVoucherId());
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(archiveIndexes), "无此档案！");
        List<Long> newRelationIds = new ArrayList<>(dto.getInvoiceIds());
        //排除掉非发票的relation
        archiveIndexes.forEach(index -> {
            // The stored entity type is a string, so Integer.parseInt throws NumberFormatException
            // on a non-numeric value; indexes of other types are skipped.
            if (ArchivesTypeEnum.TICKET_INVOICE.getValue() == Integer.parseInt(index.getEntityType())) {
                newRelationIds.add(index.getEntityId());
            }
        });
        combinationExecute(newRelationIds, dto.getVoucherId());
    }

    @Override
    @OqsTransactional
    public void removeInvoice(@Valid InvoiceOperateDto dto) {
        List<ArchiveIndex> archiveIndexes = relationRepository.findArchiveIndexes(dto.getVoucherId());
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(archiveIndexes), "无此档案！");
        Set<Long> removeSet = new HashSet<>(dto.getInvoiceIds());
        List<Long> newRelationIds = new ArrayList<>();
        archiveIndexes.forEach(index -> {
            if (ArchivesTypeEnum.TICKET_INVOICE.getValue() == Integer.parseInt(index.getEntityType())) {
                if (removeSet.contains(index.getEntityId())) {
                    // Each match is deleted from the set, so anything left afterwards was never in
                    // this voucher.
                    removeSet.remove(index.getEntityId());
                } else {
                    newRelationIds.add(index.getEntityId());
                }
            }
        });
        ValidateUtils.checkArgument(CollectionUtils.isNotEmpty(removeSet), removeSet.toString() + "发票不在档案中！");
        if(newRelationIds.size() == 0) {
            throw new ApplicationException("禁止移除全部会计资料,请返回至列表页取消档案组合!");
        }
        // The kept invoices are re-checked and relinked first; only then are the removed invoices
        // set back to status _4 through the inherited archiveRepository.
        combinationExecute(newRelationIds, dto.getVoucherId());
        //更新发票的状态
        archiveRepository.updateStoringStatus(dto.getInvoiceIds(), VolumeStatus._4.getCode(), EntityEnum.INVOICE);
    }

    /**
     * Constructor injection fills the final fields. archiveRepository comes from
     * AbstractSortService, not from here.
     */
    public ArchivesSortingFacadeImpl(InvoiceTicketService invoiceTicketService,
                                     CompanyService companyService, RelationRepository relationRepository,
                                     AccountVoucherRepository accountVoucherRepository,
                                     RelationAppService relationAppService) {
        this.invoiceTicketService = invoiceTicketService;
        this.companyService = companyService;
        this.relationRepository = relationRepository;
        this.accountVoucherRepository = accountVoucherRepository;
        this.relationAppService = relationAppService;
    }
}
