/*
 * Declares MapStruct conversions, built as a Spring bean, from business order data to the image
 * module's bill and ticket types, and from pushed delivery data to the order VO. Each list method
 * maps its elements one by one through the single-object method with the same name. The
 * @AfterMapping hooks run after the generated field copy and overwrite or add fields that the
 * annotations cannot express. The classes listed in imports let the expression strings name
 * MapperUtil and the dictionary enums without package prefixes.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.image.core.business.util.MapperUtil;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.imagesaas.dict.CheckSignStatus;
import com.calnelor.imagesaas.dict.CheckStatus;
import com.calnelor.imagesaas.dict.ImageSource;
import com.calnelor.imagesaas.dict.IsPublic;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;

@Mapper(componentModel = "spring", imports = {MapperUtil.class, ImageSource.class, CheckStatus.class, CheckSignStatus.class})
public interface BizOrderMapper {

    /**
     * 订单转bill
     * @param bizOrders
     * @return
     */
    List<BaseBillEntity> mapperBill(List<BizOrderV2VO> bizOrders);

    // The single source field feeds both systemOrig and systemSource, and the issuedStatus and
    // status values are stored in reserved2 and reserved3. The create and update times are
    // ignored, so they are not copied from the order.
    @Mappings({
            @Mapping(source = "bizOrderNo", target = "billCode"),
            @Mapping(source = "customerBizOrderCategory", target = "businessType"),
            @Mapping(source = "buyerNo", target = "purchaserNo"),
            @Mapping(source = "buyerName", target = "purchaserName"),
            @Mapping(source = "buyerTaxNo", target = "purchaserTaxNo"),
            @Mapping(source = "source", target = "systemOrig"),
            @Mapping(source = "source", target = "systemSource"),
            @Mapping(source = "amountWithTax", target = "billAmountWithTax"),
            @Mapping(source = "amountWithoutTax", target = "billAmountWithoutTax"),
            @Mapping(source = "taxAmount", target = "billTaxAmount"),
            @Mapping(source = "createUser", target = "billCreateUser"),
            @Mapping(source = "issuedStatus", target = "reserved2"),
            @Mapping(source = "status", target = "reserved3"),
            @Mapping(target = "createTime", ignore = true),
            @Mapping(target = "updateTime", ignore = true),
    })
    BaseBillEntity mapperBill(BizOrderV2VO bizOrder);

    // This hook runs after the field copy, so its values replace anything the annotations put into
    // isPublic, billTypeCode and ext2.
    @AfterMapping
    default void update(@MappingTarget BaseBillEntity billEntity, BizOrderV2VO bizOrder) {
        billEntity.setIsPublic(Integer.valueOf(IsPublic._2.getCode()));
        billEntity.setBillTypeCode(EntityMeta.ExpensesBill.code());
        // The default is set first, so it still holds when extendedAttrs is null.
        billEntity.setExt2("否");
        if (bizOrder.getExtendedAttrs() != null) {
            String ext19 = bizOrder.getExtendedAttrs().getExt19();
            // Only the exact string 是 in ext19 gives 是, while null, 否 or any other value gives 否.
            billEntity.setExt2("是".equals(ext19) ? "是" : "否");
        }

    }
    /*
        ***************************
        *        影像结构         /
        ***************************
     */

    /**
     * 关联发票转票据
     * @param relatedInvoices
     * @return
     */
    List<Ticket> mapperInvoice(List<RelatedInvoiceDTO> relatedInvoices);

    @Mappings({
            // invoiceDate is parsed from dateIssued with the pattern yyyy-MM-dd HH:mm:ss.
            // systemSource, checkStatus and checkSignStatus are fixed enum codes, whatever the
            // input holds.
            @Mapping(source = "invoiceKind", target = "invoiceType"),
            @Mapping(source = "status", target = "invoiceStatus"),
            @Mapping(target = "invoiceDate", expression = "java(MapperUtil.string2LocalDateTime(relatedInvoice.getDateIssued(),\"yyyy-MM-dd HH:mm:ss\"))"),
            @Mapping(source = "invoiceSource", target = "systemOrig"),
            @Mapping(target = "systemSource", expression = "java(ImageSource._11.getCode())"),
            @Mapping(source = "buyerName", target = "purchaserName"),
            @Mapping(source = "buyerTaxNo", target = "purchaserTaxNo"),
            @Mapping(source = "buyerAddressTel", target = "purchaserAddrTel"),
            @Mapping(source = "buyerBankInfo", target = "purchaserBankNameAccount"),
            @Mapping(source = "sellerAddressTel", target = "sellerAddrTel"),
            @Mapping(source = "sellerBankInfo", target = "sellerBankNameAccount"),
            @Mapping(source = "specialType", target = "specialInvoiceFlag"),
            @Mapping(source = "saleListFileFlag", target = "isSalesList"),
            @Mapping(target = "checkStatus", expression = "java(CheckStatus._4.getCode())"),
            @Mapping(source = "verifyRemark", target = "checkRemark"),
            @Mapping(target = "checkSignStatus", expression = "java(CheckSignStatus._3.getCode())"),
            @Mapping(target = "createTime", ignore = true),
            @Mapping(target = "updateTime", ignore = true),
    })
    Ticket mapperInvoice(RelatedInvoiceDTO relatedInvoice);

    @AfterMapping
    default void updateInvoice(@MappingTarget Ticket ticket, RelatedInvoiceDTO relatedInvoice) {
        // Each recognition's fileType gets a leading dot, so pdf becomes .pdf; this changes the
        // source DTO's own objects, and mapping the same DTO twice would give ..pdf.
        if (CollectionUtils.isNotEmpty(relatedInvoice.getRecognitions())) {
            relatedInvoice.getRecognitions().forEach(recog -> {
                recog.setFileType("." + recog.getFileType());
            });
        }
        // The recognitions list is serialized after the dot prefixing, so the JSON stored in
        // originMoreUrl holds the dotted file types.
        ticket.setOriginMoreUrl(JSON.toJSONString(relatedInvoice.getRecognitions()));
    }

    /*
        ***************************
        *        对外协议         /
        ***************************
     */
    /**
     * 推送订单转订单
     * @param deliveryData
     * @return
     */
    @Mappings({
            // The tenant ids become group ids on the order, and other properties that share a name
            // are copied by MapStruct's usual name matching.
            @Mapping(source = "sellerTenantId", target = "sellerGroupId"),
            @Mapping(source = "buyerTenantId", target = "buyerGroupId")
    })
    BizOrderV2VO mapperBizOrder(BizOrderDeliveryData deliveryData);

}
