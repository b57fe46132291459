/*
 * Reads and writes ticket source file records through the wrapped entity service under the
 * TicketSourceFile entity code. The invoice lookup always matches tenant, invoice number and
 * invoice code, adds the invoice type only when one is given, and for the SE_INVOICE type also
 * keeps only OFD files. The other methods act directly on record ids. The two list queries handle
 * a null result differently: the invoice lookup returns an empty list, while selectByIds returns
 * null.
 */
package com.calnelor.elephant.image.core.domain.ticket.impl;

import com.calnelor.elephant.basecommon.enums.common.SourceFileTypeEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.domain.ticket.TicketSourceFileService;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TicketSourceFile;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TicketSourceFileServiceImpl implements TicketSourceFileService {

    @Autowired
    private PlainEntityServiceWrapper entityService;

    @Override
    public Long insertSourceFile(TicketSourceFile entity) {
        return entityService.create(EntityMeta.TicketSourceFile.code(), entity.toOQSMap());
    }

    @Override
    public List<TicketSourceFile> selectSourceFileByCodeNo(Long tenantId, String invoiceNo,
                                                           String invoiceCode, String invoiceType) {
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("invoice_no", ConditionOp.eq, invoiceNo)
                .field("invoice_code", ConditionOp.eq, invoiceCode);
        // With an empty or missing invoice type, the type is not filtered, so matching files of
        // any type are returned.
        if (ValidatorUtil.isNotEmpty(invoiceType)) {
            builder.field("invoice_type", ConditionOp.eq, invoiceType);
            //如果是电子发票，只查询ofd文件
            if (InvoiceTypeEnum.SE_INVOICE.getCode().equals(invoiceType)) {
                builder.field("file_type", ConditionOp.eq, SourceFileTypeEnum.OFD.getCode());
            }
        }
        ConditionQueryRequest queryRequest = builder.build();
        DataCollection<Map<String, Object>> dataCollection = entityService
                .findByCondition(EntityMeta.TicketSourceFile.code(), queryRequest);
        // A new mutable list is returned here, so the caller may add items to it.
        if (dataCollection == null) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(dataCollection.getRows(), TicketSourceFile.class);
    }

    @Override
    public Integer deleteSourceFileById(Long sourceFileId) {
        // The result of deleteOne is passed back as is.
        return entityService.deleteOne(EntityMeta.TicketSourceFile.code(), sourceFileId);
    }

    @Override
    public TicketSourceFile selectById(Long ticketSourceId) {
        // longValue unboxes the id, so a null id throws a NullPointerException before any lookup
        // runs.
        return BeanUtils.convertObject(entityService.findOne(EntityMeta.TicketSourceFile.code(), ticketSourceId.longValue()), TicketSourceFile.class);
    }

    @Override
    public List<TicketSourceFile> selectByIds(List<Long> ticketSourceIds) {
        // The page size of 10000 lets the whole id list be read in one page, as long as the
        // matches fit within it.
        DataCollection<Map<String, Object>> either = entityService.findByConditionWithIds(EntityMeta.TicketSourceFile.code(),
                ticketSourceIds, new RequestBuilder().pageSize(10000).build());
        // Callers must check for null here, since this method does not fall back to an empty list.
        if (either == null) {
            return null;
        }
        return BeanUtils.convertObject(either.getRows(), TicketSourceFile.class);
    }


    @Override
    public Integer updateTicketSourceFile(Long sourceFileId, Map<String, Object> updateMap) {
        // Only the given id and map are passed on, and the result of updateById is returned
        // unchanged.
        return entityService.updateById(EntityMeta.TicketSourceFile.code(), sourceFileId, updateMap);
    }
}
