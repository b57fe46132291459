/*
 * Creates ticket records for images under one tenant. saveFileTicket collects fields from an image
 * entity, the new image id, the attachment name and a bill map into a single fastjson object, then
 * passes it to the plain entity service wrapper and returns the id that comes back. Everything
 * else is inherited from the default image file service. A Dispatch annotation tags the class with
 * a tenant code, and Spring registers it as a service.
 */
package com.calnelor.elephant.image.core.domain.imagefile.impl;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.imagesaas.dict.CalculateStatus;
import com.calnelor.imagesaas.dict.CommitStatus;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(tenantCode = "seazen")
@Service
public class SEAZENImageFileServiceImpl extends DefaultImageFileServiceImpl {

    /**
     * Spring injects this wrapper, and it is the only way this class persists a ticket.
     */
    @Autowired
    private PlainEntityServiceWrapper plainEntityServiceWrapper;

    @Override
    public Long saveFileTicket(Long imageId, ImageEntity imageEntity, String attachmentName,
                               Map<String, Object> billMap, String entityCode) {
        // Keys are EntityMeta field codes, plus one literal key, imageOTMTicket.id, which carries
        // the image id.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(EntityMeta.Ticket.TENANT_ID.code(), imageEntity.getTenantId());
        jsonObject.put(EntityMeta.Ticket.IMAGE_ID.code(), imageId);
        jsonObject.put(EntityMeta.Ticket.BILL_CODE.code(), imageEntity.getBillCode());
        // When the bill code is non-empty, the ticket is hooked to that bill with the current
        // epoch-millisecond time. The bill's system source and id are then read from billMap, and
        // MapUtils yields null when the map is null or lacks the key. An empty bill code stores
        // the ticket unhooked and leaves billMap unused.
        if (ValidatorUtil.isNotEmpty(imageEntity.getBillCode())) {
            jsonObject.put(EntityMeta.Ticket.IS_HOOKED.code(), YesNo._1.getCode()); //0未勾选，1已勾选
            jsonObject.put(EntityMeta.Ticket.HOOK_TIME.code(), System.currentTimeMillis());
            jsonObject.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), MapUtils.getString(billMap, EntityMeta.BaseBill.SYSTEM_SOURCE.code()));
            jsonObject.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), MapUtils.getLong(billMap, EntityMeta.BaseBill.ID.code()));
        } else {
            jsonObject.put(EntityMeta.Ticket.IS_HOOKED.code(), YesNo._0.getCode()); //0未勾选，1已勾选
        }
        jsonObject.put(EntityMeta.Ticket.BATCH_NO.code(), imageEntity.getBatchNo());
        jsonObject.put(EntityMeta.Ticket.BILL_ENTITY_CODE.code(), imageEntity.getBillEntityCode());
        jsonObject.put(EntityMeta.Ticket.BILL_TYPE_CODE.code(), imageEntity.getBillEntityCode());
        jsonObject.put(EntityMeta.Ticket.SERIAL_NUMBER.code(), imageEntity.getSerialNumber());
        jsonObject.put(EntityMeta.Ticket.SYSTEM_SOURCE.code(), imageEntity.getImageSource());
        jsonObject.put(EntityMeta.Ticket.SYSTEM_ORIG.code(), imageEntity.getImageSource());
        // Check status, invoice type FJ and calculate status _1 are fixed defaults for every new
        // ticket and ignore the image entity.
        jsonObject.put(EntityMeta.Ticket.CHECK_STATUS.code(), CheckStatusEnum.NOT_CHECK.getCode());
        jsonObject.put(EntityMeta.Ticket.INVOICE_TYPE.code(), InvoiceType.FJ.getCode());
        jsonObject.put(EntityMeta.Ticket.IS_PUBLIC.code(), imageEntity.getIsPublic());
        jsonObject.put(EntityMeta.Ticket.CALCULATE_STATUS.code(), CalculateStatus._1.getCode());
        jsonObject.put(EntityMeta.Ticket.CREATE_USER_CODE.code(), imageEntity.getCreateUserCode());
        jsonObject.put(EntityMeta.Ticket.SCAN_USER_ID.code(), imageEntity.getCreateUserId());
        jsonObject.put(EntityMeta.Ticket.SCAN_USER_NAME.code(), imageEntity.getCreateUserName());
        // The scan time is read by its own currentTimeMillis call, so it need not equal the hook
        // time.
        jsonObject.put(EntityMeta.Ticket.SCAN_TIME.code(), System.currentTimeMillis());
        jsonObject.put("imageOTMTicket.id", imageId);
        jsonObject.put(EntityMeta.Ticket.TICKET_CODE.code(),entityCode);
        // Only a file id above zero adds the source-file flag. Null, zero or negative ids leave
        // the key out instead of writing no.
        if (ValidatorUtil.isNotEmpty(imageEntity.getFileId())
                && imageEntity.getFileId() > 0) {
            jsonObject.put(EntityMeta.Ticket.IS_SOURCE_FILE.code(), YesOrNoEnum.YES.getCode());
        }
        jsonObject.put(EntityMeta.TicketAttachment.ATTACHMENT_NAME.code(), attachmentName);
        // isPublic equal to 2 presets the commit status to _1; any other value, null included,
        // leaves the commit status key out.
        if (ValidatorUtil.isNotEmpty(imageEntity.getIsPublic()) && imageEntity.getIsPublic().equals(2)) {
            jsonObject.put(EntityMeta.Ticket.COMMIT_STATUS.code(), CommitStatus._1.getCode());
        }
        // The same entityCode names the entity being created and the ticket code written into it.
        return plainEntityServiceWrapper.create(entityCode, jsonObject);
    }
}
