package com.calnelor.elephant.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.enums.ExceptionWarningEnum;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketDetailService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.MathUtils;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.BackType;
import com.calnelor.imagesaas.dict.CommitStatus;
import com.calnelor.imagesaas.dict.ExtStatus;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.dict.MultipurposeTicketModel;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Dispatch(isDefault = true)
@Primary
@Service
public class DefaultBillImageTicketServiceImpl implements BillImageTicketService {

    @Autowired
    protected ImageService imageService;
    @Autowired
    protected TicketService ticketService;
    @Autowired
    protected ConfigSettingsService configSettingsService;
    @Autowired
    protected TicketDetailService ticketDetailService;
    @Autowired
    protected TicketFacade ticketFacade;

    @Autowired
    private ConfigService configService;

    /**
     * Adds a message to exceBuffer when an electronic invoice type is backed by an image that is
     * neither PDF nor OFD. warnBuffer is never written here.
     */
    public void checkElectricSourceFile(Long tenantId, JSONObject ticketJson, StringBuffer exceBuffer, StringBuffer warnBuffer) {
        //表示忽略这个错误
        if (ValidatorUtil.isEmpty(ticketJson)){
            return;
        }
        // The check runs only if the tenant's TICKET_CHECK_EXCEPTION_WARNING dictionary enables
        // CHECK_ELECTRIC_SOURCE_FILE. An empty dictionary turns it off.
        List<String> checkTicketMethodCode = configService.selectDict(tenantId, DictEnum.TICKET_CHECK_EXCEPTION_WARNING.getCode(), String.class);
        if (ValidatorUtil.isEmpty(checkTicketMethodCode) || !checkTicketMethodCode.contains(ExceptionWarningEnum.CHECK_ELECTRIC_SOURCE_FILE.getCode())) {
            return;
        }
        String invoiceType = ticketJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        if (ValidatorUtil.isEmpty(invoiceType)){
            return;
        }
        Long imageId = ticketJson.getLong(EntityMeta.Ticket.IMAGE_ID.code());
        // If no image is found, the check is skipped and no error is added.
        ImageEntity imageEntity = imageService.selectOne(tenantId, imageId);
        if(imageEntity == null){
            return;
        }
        String invoiceCode = ticketJson.getString(EntityMeta.Ticket.INVOICE_CODE.code());
        String invoiceNo = ticketJson.getString(EntityMeta.Ticket.INVOICE_NO.code());
        List<String> targetInvoiceTypeList = new ArrayList<>(Arrays.asList(InvoiceType.SE.getCode(), InvoiceType.CE.getCode(),
                InvoiceType.CB.getCode(), InvoiceType.CT.getCode(), InvoiceType.CD.getCode()
        ));
        List<String> targetFileTypeList = new ArrayList<>(Arrays.asList(FileTypeEnum.PDF.getCode(), FileTypeEnum.OFD.getCode()));
        if(targetInvoiceTypeList.contains(invoiceType) && !targetFileTypeList.contains(imageEntity.getFileType())){
            String msg = String.format("发票代码:%s发票号码:%s文件格式与发票类型不匹配，请点击”源文件上传“，上传源文件;", invoiceCode, invoiceNo);
            exceBuffer.append(msg);
            return;
        }
        return;
    }

    @Override
    public Long createEmptyBillCodeTicket(Long tenantId, Long imageId) {
        Long newImageId = null;
        List<Map<String, Object>> ticketList = ticketService.selectTicketByImageIds(tenantId, Arrays.asList(imageId));
        if(ValidatorUtil.isEmpty(ticketList)){
            return null;
        }
        Map<String, Object> ticket = ticketList.get(0);
        // Only invoice-type tickets (TicketInvoice) carry a balance, so all other ticket codes
        // return null. The first ticket found for the image is the one checked and copied.
        if(!EntityMeta.TicketInvoice.code().equals(ticket.get(EntityMeta.Ticket.TICKET_CODE.code()).toString())){
            return null;
        }
        //判断是否有未核销发票
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Ticket.INVOICE_NO.code(), ConditionOp.eq, ticketList.get(0).get(EntityMeta.Ticket.INVOICE_NO.code()))
                .field(EntityMeta.Ticket.INVOICE_CODE.code(), ConditionOp.eq, ticketList.get(0).get(EntityMeta.Ticket.INVOICE_CODE.code()))
                .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, "-")
                .field(EntityMeta.Ticket.EXCEPTION_STATUS.code(), ConditionOp.eq, YesOrNoEnum.NO.getCode())
                .build();
        List<Map<String, Object>> mapList = ticketService.selectByCondition(EntityMeta.Ticket.code(), request);
        // A new copy is made only when no unhooked, non-exception ticket exists for this invoice.
        // This keeps repeated calls from piling up duplicate copies.
        if(ValidatorUtil.isEmpty(mapList)){
            //复制影像产生新的imageId
            ImageEntity image = imageService.selectOne(imageId);
            // Clearing the id makes saveImages insert a new image instead of overwriting the
            // source. The bill code "-" marks it as not hooked to any bill.
            image.setId(null);
            image.setBillCode("-");
            image.setBillImageId(0L);
            image.setTicketImageId(0L);
            newImageId = imageService.saveImages(Arrays.asList(image)).get(0);
            //复制发票
            Long oldTicketId = Long.valueOf(ticket.get(EntityMeta.Ticket.ID.code()).toString());
            // The copy points at the new image, and "imageOTMTicket.id" keeps the source image id.
            // Used amount restarts at 0 while the balance is carried over from the source row.
            ticket.put("image_id", newImageId);
            ticket.put("imageOTMTicket.id", imageId);
            ticket.put(EntityMeta.Ticket.USED_AMOUNT.code(), 0);
            ticket.remove("ticketOTMTicket.id");
            // Removing the id and the "ticketOTMTicket.id" link makes the insert create a new
            // ticket row rather than update the old one.
            ticket.remove(EntityMeta.Ticket.ID.code());
            ticket.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
            ticket.put(EntityMeta.Ticket.IS_HOOKED.code(), YesOrNoEnum.NO.getCode());
            ticket.put(EntityMeta.Ticket.COMMIT_STATUS.code(), CommitStatus._1.getCode());
            Long newTicketId = ticketService.insertInheritTicketByCode(ticket.get(EntityMeta.Ticket.TICKET_CODE.code()).toString(), ticket);

            //复制发票明细引用
            IEntityClass entityClass = ticketDetailService.entityDetailClass(EntityMeta.TicketInvoiceDetail.code());
            List<Map<String, Object>> ticketDetails = ticketDetailService.selectTicketDetail(entityClass, oldTicketId);
            // Detail rows are re-parented to the new ticket one by one. The old ticket id was read
            // before the id key was removed from the map.
            ticketDetails.forEach(detail -> {
                detail.remove(EntityMeta.TicketInvoiceDetail.ID.code());
                detail.put(EntityMeta.TicketInvoiceDetail.TICKET_ID.code(), newTicketId);
                ticketDetailService.insertTicketDetail(entityClass, detail);
            });
        } else {
            // An unhooked copy already exists. If this ticket's balance is zero, nothing is left
            // to hook, so those copies and their images are deleted.
            if (BigDecimal.ZERO.compareTo(MathUtils.getBigDecimal(ticket.get(EntityMeta.Ticket.BALANCE_AMOUNT.code()))) == 0) {
                List<Long> imageIds = mapList.stream().map(map -> Long.valueOf(StringHelp.safeToString(map.get(EntityMeta.Ticket.IMAGE_ID.code())))).collect(Collectors.toList());
                deleteImageAndTicketByImageIds(tenantId, imageIds);
            }
        }
        return newImageId;
    }

    @Override
    public void calculateAmount(Long tenantId, Map<String, Object> ticket, BigDecimal origUsedAmount, OperateEnum operateEnum) {
        // In multipurpose ticket model 1 this method does nothing, and model 0 is the default when
        // the setting is absent.
        String multipurposeTicketModel = configSettingsService.select(tenantId, EntityMeta.ConfigSettings.MULTIPURPOSE_TICKET_MODEL.code(), String.class, MultipurposeTicketModel._0.getCode());
        if(MultipurposeTicketModel._1.getCode().equals(multipurposeTicketModel)){
            return;
        }
        if (ValidatorUtil.isEmpty(ticket)
                || ValidatorUtil.isEmpty(ticket)
                || ValidatorUtil.isEmpty(origUsedAmount)
                || ValidatorUtil.isEmpty(operateEnum)){
            return;
        }
        // The image id is read before the ticket-code check, so a missing IMAGE_ID throws even for
        // non-invoice tickets.
        Long imageId = Long.valueOf(ticket.get(EntityMeta.Ticket.IMAGE_ID.code()).toString());
        if(!EntityMeta.TicketInvoice.code().equals(ticket.get(EntityMeta.Ticket.TICKET_CODE.code()).toString())){
            return;
        }
        BigDecimal newBalanceAmount = null;
        // All three amounts must be present and numeric, because BigDecimal throws on text that is
        // not a number.
        BigDecimal balanceAmount = new BigDecimal(StringHelp.safeToString(ticket.get(EntityMeta.Ticket.BALANCE_AMOUNT.code())));
        BigDecimal usedAmount = new BigDecimal(StringHelp.safeToString(ticket.get(EntityMeta.Ticket.USED_AMOUNT.code())));
        BigDecimal amountWithTax = new BigDecimal(StringHelp.safeToString(ticket.get(EntityMeta.Ticket.AMOUNT_WITH_TAX.code())));
        JSONObject updateAmount = new JSONObject();
        switch (operateEnum) {
            case HOOK:
                //核账单，扣减发票余额
                newBalanceAmount = balanceAmount.subtract(origUsedAmount);
                updateAmount.put(EntityMeta.Ticket.USED_AMOUNT.code(), origUsedAmount);
                break;
            case DELETE:
                //删除原发票，增加发票余额
                updateAmount.put(EntityMeta.Ticket.USED_AMOUNT.code(),0);
                newBalanceAmount = balanceAmount.add(usedAmount);
                break;
            case UN_HOOK:
                //删除核账单，增加发票余额
                updateAmount.put(EntityMeta.Ticket.BILL_CODE.code(), "-");
                updateAmount.put(EntityMeta.Ticket.IS_HOOKED.code(),YesOrNoEnum.NO.getCode());
                updateAmount.put(EntityMeta.Ticket.USED_AMOUNT.code(),0);
                newBalanceAmount = balanceAmount.add(usedAmount);
                break;
            default:
                break;
        }
        // Any other operation leaves the balance unset, and nothing is written.
        if (null == newBalanceAmount){
            return;
        }
        updateAmount.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(),newBalanceAmount);
        ticketService.updateTicketByParam(StringHelp.safeStringToLong(ticket.get(EntityMeta.Ticket.ID.code()).toString()),
                EntityMeta.Ticket.code(), updateAmount);
        // A copy for the remaining amount is made only when something is left and the invoice is
        // partly used. For example, with amountWithTax 100 and a new balance of 40 a copy is made,
        // but not at 0 or 100.
        if(newBalanceAmount.compareTo(BigDecimal.ZERO) == 1 && newBalanceAmount.compareTo(amountWithTax) != 0){
            //剩余金额生成无核账单发票
            createEmptyBillCodeTicket(tenantId, imageId);
        }
        // After any balance change, every ticket row sharing this invoice code and number gets the
        // same new balance, so copies made by createEmptyBillCodeTicket stay in step with the
        // original.
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Ticket.INVOICE_NO.code(), ConditionOp.eq, ticket.get(EntityMeta.Ticket.INVOICE_NO.code()))
                .field(EntityMeta.Ticket.INVOICE_CODE.code(), ConditionOp.eq, ticket.get(EntityMeta.Ticket.INVOICE_CODE.code()))
                .build();
        List<Map<String, Object>> mapList = ticketService.selectByCondition(EntityMeta.Ticket.code(), request);
        for(Map<String, Object> item : mapList){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(EntityMeta.Ticket.BALANCE_AMOUNT.code(), newBalanceAmount);
            ticketService.updateTicketByParam(StringHelp.safeStringToLong(item.get(EntityMeta.Ticket.ID.code()).toString()),
                    EntityMeta.Ticket.code(), jsonObject);
        }
    }

    @Override
    public void billReturnDeleteSend(Long tenantId, List<BaseBillEntity> billEntityList) {
        if(CollectionUtils.isEmpty(billEntityList)){
            return;
        }
        // Only bills in BEEN_RETURNED status are handled, and the others in the list are ignored.
        List<String> billCodes = billEntityList.stream().filter(r -> BillDataStatusEnum.BEEN_RETURNED.getCode().equals(r.getBillDataStatus()))
                .map(BaseBillEntity::getBillCode).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(billCodes)){
            return;
        }
        List<TicketEntity> deleteTicketList = ticketService.selectBaseTicketByBillCodes(tenantId, billCodes);
        if (ValidatorUtil.isEmpty(deleteTicketList)){
            return;
        }
        List<Long> ticketIds = new ArrayList<>();
        List<Long> syncImageIds = new ArrayList<>();
        deleteTicketList.forEach(r -> {
            //未传过的不需要处理
            if (Integer.valueOf(CommitStatus._0.getCode()).equals(r.getCommitStatus())){
                return;
            }
            ticketIds.add(r.getId());
            syncImageIds.add(r.getImageId());
        });
        Map<String, Object> update = new HashMap<>();
        // Sent tickets are marked with ext status 99 and back type 1, and then their images are
        // re-synced.
        update.put(EntityMeta.Ticket.TICKET_STATUS.code(), ExtStatus._99.getCode());
        update.put(EntityMeta.Ticket.BACK_TYPE.code(), BackType._1.getCode());
        ticketFacade.updateMulti(ticketIds, update, EntityMeta.Ticket.code());
        syncTicket(tenantId, syncImageIds, false);
        return;
    }
}
