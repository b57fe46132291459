/*
 * Converts business-order data between three shapes: delivery payloads become order view objects,
 * order view objects become bill entities, and related invoice records become tickets. Each
 * single-item mapper returns null for null input, builds a fresh target, copies fields one by one,
 * and turns string amounts into BigDecimal and date strings into LocalDateTime only when they are
 * non-null. The bill and ticket mappers then call update or updateInvoice as their last step. Each
 * list overload delegates every element to its single-item overload. No state is kept between
 * calls, so one instance can serve any number of callers.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder;

import com.calnelor.elephant.image.core.business.util.MapperUtil;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.imagesaas.dict.CheckSignStatus;
import com.calnelor.imagesaas.dict.CheckStatus;
import com.calnelor.imagesaas.dict.ImageSource;
import com.calnelor.imagesaas.entity.Ticket;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean, so callers get it through injection of the mapper interface.
 */
@Component
public class BizOrderMapperImpl implements  BizOrderMapper{

    /**
     * The result keeps the input order and size, because each element is mapped in turn and
     * appended.
     */
    @Override
    public List<BaseBillEntity> mapperBill(List<BizOrderV2VO> bizOrders){
        // A null list gives null, not an empty list, while an empty list gives an empty list;
        // callers must handle both.
        if(bizOrders ==null)
            return null;

        List<BaseBillEntity> baseBillEntities = new ArrayList<>(bizOrders.size());
        Iterator iterator = bizOrders.iterator();
        while(iterator.hasNext()){
            BizOrderV2VO item = (BizOrderV2VO)iterator.next();
            // A null element in the input becomes a null entry here, since the single-item
            // overload returns null for it.
            baseBillEntities.add(mapperBill(item));
        }

        return baseBillEntities;
    }

    @Override
    public BaseBillEntity mapperBill(BizOrderV2VO bizOrder){
        if(bizOrder == null)
            return null;

        BaseBillEntity baseBillEntity = new BaseBillEntity();

        baseBillEntity.setBillCode(bizOrder.getBizOrderNo());
        baseBillEntity.setBusinessType(bizOrder.getCustomerBizOrderCategory());
        baseBillEntity.setPurchaserNo(bizOrder.getBuyerNo());
        baseBillEntity.setPurchaserName(bizOrder.getBuyerName());
        baseBillEntity.setPurchaserTaxNo(bizOrder.getBuyerTaxNo());
        // The one source value fills both the origin and the source field of the bill.
        baseBillEntity.setSystemOrig(bizOrder.getSource());
        baseBillEntity.setSystemSource(bizOrder.getSource());
        // Amounts arrive as text; new BigDecimal keeps the written scale, so "12.50" becomes 12.50
        // with scale 2, and text that is not a number throws NumberFormatException and stops the
        // whole mapping.
        if(bizOrder.getAmountWithTax()!=null)
            baseBillEntity.setBillAmountWithTax(new BigDecimal(bizOrder.getAmountWithTax()));
        if(bizOrder.getAmountWithoutTax()!=null)
            baseBillEntity.setBillAmountWithoutTax( new BigDecimal(bizOrder.getAmountWithoutTax()));
        if(bizOrder.getTaxAmount()!=null)
            baseBillEntity.setBillTaxAmount(new BigDecimal(bizOrder.getTaxAmount()));
        baseBillEntity.setBillCreateUser(bizOrder.getCreateUser());
        // Issued status and order status have no dedicated bill fields and are kept in the
        // reserved slots 2 and 3.
        baseBillEntity.setReserved2(bizOrder.getIssuedStatus());
        baseBillEntity.setReserved3(bizOrder.getStatus());
        baseBillEntity.setSellerTaxNo(bizOrder.getSellerTaxNo());
        baseBillEntity.setSellerName(bizOrder.getSellerName());
        baseBillEntity.setRemark(bizOrder.getRemark());

        // This runs after every copy above, so any field it sets overrides the value copied from
        // the order.
        update(baseBillEntity, bizOrder);

        return baseBillEntity;
    }

    /**
     * Mirrors the bill list overload: null gives null, null elements give null tickets, and order
     * and size are kept.
     */
    @Override
    public List<Ticket> mapperInvoice(List<RelatedInvoiceDTO> invoices){
        if(invoices == null)
            return null;

        List<Ticket> tickets = new ArrayList<>(invoices.size());
        Iterator iterator = invoices.iterator();
        while(iterator.hasNext()){
            RelatedInvoiceDTO item = (RelatedInvoiceDTO)iterator.next();
            tickets.add(mapperInvoice(item));
        }

        return tickets;
    }

    @Override
    public Ticket mapperInvoice(RelatedInvoiceDTO invoice){
        if(invoice == null)
            return null;

        Ticket ticket = new Ticket();

        ticket.setInvoiceType(invoice.getInvoiceKind());
        ticket.setInvoiceStatus(invoice.getStatus());
        ticket.setSystemOrig(invoice.getInvoiceSource());
        ticket.setPurchaserName(invoice.getBuyerName());
        ticket.setPurchaserTaxNo(invoice.getBuyerTaxNo());
        ticket.setPurchaserAddrTel(invoice.getBuyerAddressTel());
        ticket.setPurchaserBankNameAccount(invoice.getBuyerBankInfo());
        ticket.setSellerAddrTel(invoice.getSellerAddressTel());
        ticket.setSellerBankNameAccount(invoice.getSellerBankInfo());
        ticket.setSpecialInvoiceFlag(invoice.getSpecialType());
        ticket.setIsSalesList(invoice.getSaleListFileFlag());

        // The invoice's verify remark is stored as the ticket's check remark.
        ticket.setCheckRemark(invoice.getVerifyRemark());

        // The image id arrives as text; "123" becomes 123L, while text that is not a whole number,
        // or one outside the long range, throws NumberFormatException.
        if(invoice.getImageId()!=null)
            ticket.setImageId(Long.parseLong(invoice.getImageId()));
        if(invoice.getAmountWithoutTax()!=null)
            ticket.setAmountWithoutTax(new BigDecimal(invoice.getAmountWithoutTax()));
        if(invoice.getTaxAmount()!=null)
            ticket.setTaxAmount(new BigDecimal(invoice.getTaxAmount()));
        if(invoice.getAmountWithTax()!=null)
            ticket.setAmountWithTax(new BigDecimal(invoice.getAmountWithTax()));
        ticket.setInvoiceCode(invoice.getInvoiceCode());
        ticket.setInvoiceNo(invoice.getInvoiceNo());
        ticket.setSellerName(invoice.getSellerName());
        ticket.setSellerTaxNo(invoice.getSellerTaxNo());
        ticket.setRemark(invoice.getRemark());
        ticket.setCheckCode(invoice.getCheckCode());
        ticket.setMachineCode(invoice.getMachineCode());
        ticket.setCipherText(invoice.getCipherText());
        ticket.setPayee(invoice.getPayee());
        ticket.setTaxRate(invoice.getTaxRate());
        ticket.setChargeUpStatus(invoice.getChargeUpStatus());
        // LocalDateTime.parse expects ISO-8601 text with a 'T' between date and time and throws
        // DateTimeParseException on anything else, including a date with no time part.
        if(invoice.getChargeUpPeriod() !=null)
            ticket.setChargeUpPeriod(LocalDateTime.parse(invoice.getChargeUpPeriod()));
        ticket.setChargeUpNo(invoice.getChargeUpNo());
        ticket.setSignForStatus(invoice.getSignForStatus());
        if(invoice.getPaymentDate()!=null)
            ticket.setPaymentDate(LocalDateTime.parse(invoice.getPaymentDate()));
        // Unlike the two dates above, the issue date is read with a pattern that puts a space
        // between date and time, and it is set without a null check here.
        ticket.setInvoiceDate(MapperUtil.string2LocalDateTime(invoice.getDateIssued(), "yyyy-MM-dd HH:mm:ss"));

        // These three codes are set the same way for every ticket, whatever the input holds.
        ticket.setSystemSource(ImageSource._11.getCode());
        ticket.setCheckStatus(CheckStatus._4.getCode());

        ticket.setCheckSignStatus(CheckSignStatus._3.getCode());

        // Runs last, so it can override any field set above, the fixed codes included.
        updateInvoice(ticket, invoice);

        return ticket;
    }

    /**
     * Builds the order view object from a delivery payload; amounts and dates pass through in
     * their incoming types, and mapperBill parses the amounts later.
     */
    @Override
    public BizOrderV2VO mapperBizOrder(BizOrderDeliveryData order){
        if(order == null)
            return null;

        BizOrderV2VO bizOrderV2VO = new BizOrderV2VO();

        // Seller and buyer tenant ids are stored as group ids; the separate seller and buyer id
        // fields are copied below.
        bizOrderV2VO.setSellerGroupId(order.getSellerTenantId());
        bizOrderV2VO.setBuyerGroupId(order.getBuyerTenantId());
        bizOrderV2VO.setBizOrderId(order.getBizOrderId());
        bizOrderV2VO.setBizOrderNo(order.getBizOrderNo());
        bizOrderV2VO.setCustomerBizOrderCategory(order.getCustomerBizOrderCategory());
        bizOrderV2VO.setSource(order.getSource());
        bizOrderV2VO.setTaxInvoiceSource(order.getTaxInvoiceSource());
        bizOrderV2VO.setInvoiceType(order.getInvoiceType());
        bizOrderV2VO.setPricingMethod(order.getPricingMethod());
        bizOrderV2VO.setSellerNo(order.getSellerNo());
        bizOrderV2VO.setSellerName(order.getSellerName());
        bizOrderV2VO.setSellerTaxNo(order.getSellerTaxNo());
        bizOrderV2VO.setSellerTel(order.getSellerTel());
        bizOrderV2VO.setSellerAddress(order.getSellerAddress());
        bizOrderV2VO.setSellerBankAccount(order.getSellerBankAccount());
        bizOrderV2VO.setSellerBankName(order.getSellerBankName());
        bizOrderV2VO.setSellerId(order.getSellerId());
        bizOrderV2VO.setBuyerNo(order.getBuyerNo());
        bizOrderV2VO.setBuyerName(order.getBuyerName());
        bizOrderV2VO.setBuyerTaxNo(order.getBuyerTaxNo());
        bizOrderV2VO.setBuyerTel(order.getBuyerTel());
        bizOrderV2VO.setBuyerAddress(order.getBuyerAddress());
        bizOrderV2VO.setBuyerBankAccount(order.getBuyerBankAccount());
        bizOrderV2VO.setBuyerBankName(order.getBuyerBankName());
        bizOrderV2VO.setBuyerId(order.getBuyerId());
        // These amounts are copied as they are, so a value that is not a number only fails later,
        // when mapperBill turns it into a BigDecimal.
        bizOrderV2VO.setAmountWithTax(order.getAmountWithTax());
        bizOrderV2VO.setAmountWithoutTax(order.getAmountWithoutTax());
        bizOrderV2VO.setTaxAmount(order.getTaxAmount());
        bizOrderV2VO.setAlreadyMakeAmountWithTax(order.getAlreadyMakeAmountWithTax());
        bizOrderV2VO.setAlreadyMakeAmountWithoutTax(order.getAlreadyMakeAmountWithoutTax());
        bizOrderV2VO.setAlreadyMakeAmountTaxAmount(order.getAlreadyMakeAmountTaxAmount());
        bizOrderV2VO.setModifyMark(order.getModifyMark());
        bizOrderV2VO.setIssuedStatus(order.getIssuedStatus());
        bizOrderV2VO.setOuterDiscountWithTax(order.getOuterDiscountWithTax());
        bizOrderV2VO.setOuterDiscountWithoutTax(order.getOuterDiscountWithoutTax());
        bizOrderV2VO.setInnerDiscountWithTax(order.getInnerDiscountWithTax());
        bizOrderV2VO.setInnerDiscountWithoutTax(order.getInnerDiscountWithoutTax());
        bizOrderV2VO.setOuterPrepayAmountWithTax(order.getOuterPrepayAmountWithTax());
        bizOrderV2VO.setOuterPrepayAmountWithoutTax(order.getOuterPrepayAmountWithoutTax());
        bizOrderV2VO.setInnerPrepayAmountWithTax(order.getInnerPrepayAmountWithTax());
        bizOrderV2VO.setInnerPrepayAmountWithoutTax(order.getInnerPrepayAmountWithoutTax());
        bizOrderV2VO.setRemark(order.getRemark());
        bizOrderV2VO.setOriginalInvoiceNo(order.getOriginalInvoiceNo());
        bizOrderV2VO.setOriginalInvoiceCode(order.getOriginalInvoiceCode());
        bizOrderV2VO.setOriginalInvoiceType(order.getOriginalInvoiceType());
        bizOrderV2VO.setOriginalDateIssued(order.getOriginalDateIssued());
        bizOrderV2VO.setRedLetterNumber(order.getRedLetterNumber());
        bizOrderV2VO.setBusinessAttrs(order.getBusinessAttrs());
        bizOrderV2VO.setExtendedAttrs(order.getExtendedAttrs());
        bizOrderV2VO.setStatus(order.getStatus());
        bizOrderV2VO.setCreateTime(order.getCreateTime());
        bizOrderV2VO.setCreateUser(order.getCreateUser());
        bizOrderV2VO.setUpdateTime(order.getUpdateTime());
        bizOrderV2VO.setUpdateUser(order.getUpdateUser());
        // The related invoices are the input for mapperInvoice.
        List<RelatedInvoiceDTO> invoices = order.getRelatedInvoices();
        // The list is copied into a new ArrayList, so adding or removing entries on the result
        // leaves the payload's list unchanged; the invoice objects themselves are shared. A null
        // list leaves the field unset.
        if(invoices!=null)
            bizOrderV2VO.setRelatedInvoices(new ArrayList<>(invoices));
        bizOrderV2VO.setCooperateFlag(order.getCooperateFlag());

        return bizOrderV2VO;
    }

}
