/*
 * Maps each invoice type code from the InvoiceType dictionary to the entity code of the ticket
 * table that stores that kind of document, and keeps the type's description alongside. fromCode
 * resolves a type code to its constant, and getTicketCode then gives the storage entity;
 * fromTicketCode goes the other way. Both lookups scan values() in declaration order and return
 * the first match, or null when nothing matches.
 */
package com.calnelor.elephant.image.core.business.enums;

import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.stream.Stream;

/**
 * 发票类型 根据 ticket 属性 invoiceType字段转换而来
 *
 * VS ===》 二手车发票
 *
 * 二手车发票 ===》 存放在二手车发票表
 *
 */
public enum InvoiceTypeEnum {

    /**
     * The types from S to SZ share the TicketInvoice entity, so their ticket code is that entity's
     * code, an underscore, and the type code. For S this is TicketInvoice's code followed by "_"
     * and S's code, which keeps each of these ticket codes distinct for fromTicketCode.
     */
    S(InvoiceType.S.getCode(),InvoiceType.S.getDesc(), EntityMeta.TicketInvoice.code() + "_" + InvoiceType.S.getCode()),
    C(InvoiceType.C.getCode(),InvoiceType.C.getDesc(),EntityMeta.TicketInvoice.code() + "_" + InvoiceType.C.getCode()),
    SE(InvoiceType.SE.getCode(),InvoiceType.SE.getDesc(), EntityMeta.TicketInvoice.code() + "_" + InvoiceType.SE.getCode()),
    CE(InvoiceType.CE.getCode(),InvoiceType.CE.getDesc(), EntityMeta.TicketInvoice.code() + "_" + InvoiceType.CE.getCode()),
    CJ(InvoiceType.CJ.getCode(),InvoiceType.CJ.getDesc(), EntityMeta.TicketInvoice.code() + "_" + InvoiceType.CJ.getCode()),
    CT(InvoiceType.CT.getCode(),InvoiceType.CT.getDesc(),EntityMeta.TicketInvoice.code() + "_" + InvoiceType.CT.getCode()),
    CB(InvoiceType.CB.getCode(),InvoiceType.CB.getDesc(),EntityMeta.TicketInvoice.code() + "_" + InvoiceType.CB.getCode()),
    CD(InvoiceType.CD.getCode(),InvoiceType.CD.getDesc(),EntityMeta.TicketInvoice.code() + "_" + InvoiceType.CD.getCode()),
    QC(InvoiceType.QC.getCode(),InvoiceType.QC.getDesc(), EntityMeta.TicketInvoice.code() + "_" + InvoiceType.QC.getCode()),
    QS(InvoiceType.QS.getCode(),InvoiceType.QS.getDesc(), EntityMeta.TicketInvoice.code() + "_" + InvoiceType.QS.getCode()),
    CZ(InvoiceType.CZ.getCode(),InvoiceType.CZ.getDesc(),EntityMeta.TicketInvoice.code() + "_" + InvoiceType.CZ.getCode()),
    SZ(InvoiceType.SZ.getCode(),InvoiceType.SZ.getDesc(),EntityMeta.TicketInvoice.code() + "_" + InvoiceType.SZ.getCode()),
    /**
     * From here on each type stores the entity code alone, with no suffix, so its ticket code
     * equals that entity's code.
     */
    J(InvoiceType.J.getCode(),InvoiceType.J.getDesc(), EntityMeta.TicketVehicle.code()),
    VS(InvoiceType.VS.getCode(),InvoiceType.VS.getDesc(), EntityMeta.TicketUsedCar.code()),
    IM(InvoiceType.IM.getCode(),InvoiceType.IM.getDesc(), EntityMeta.TicketMachine.code()),

    P(InvoiceType.P.getCode(),InvoiceType.P.getDesc(), EntityMeta.TicketPlane.code()),
    T(InvoiceType.T.getCode(),InvoiceType.T.getDesc(), EntityMeta.TicketTrain.code()),
    TAXI(InvoiceType.TAXI.getCode(),InvoiceType.TAXI.getDesc(), EntityMeta.TicketTaxi.code()),
    QUOTA(InvoiceType.QUOTA.getCode(),InvoiceType.QUOTA.getDesc(), EntityMeta.TicketQuota.code()),
    TOLL(InvoiceType.TOLL.getCode(),InvoiceType.TOLL.getDesc(), EntityMeta.TicketToll.code()),
    BUS(InvoiceType.BUS.getCode(),InvoiceType.BUS.getDesc(), EntityMeta.TicketBus.code()),
    FJ(InvoiceType.FJ.getCode(),InvoiceType.FJ.getDesc(), EntityMeta.TicketAttachment.code()),
    MULTI(InvoiceType.MULTI.getCode(),InvoiceType.MULTI.getDesc(), EntityMeta.TicketMany.code()),
    OTHER(InvoiceType.OTHER.getCode(),InvoiceType.OTHER.getDesc(), EntityMeta.TicketOther.code()),

    PAYMENT(InvoiceType.PAYMENT.getCode(),InvoiceType.PAYMENT.getDesc(),EntityMeta.TicketCustomsPayment.code()),
    CDF(InvoiceType.CDF.getCode(),InvoiceType.CDF.getDesc(),EntityMeta.TicketCustomsDeclaration.code()),

    SALE(InvoiceType.SALE.getCode(),InvoiceType.SALE.getDesc(), EntityMeta.TicketSalesList.code()),
    FCE(InvoiceType.FCE.getCode(),InvoiceType.FCE.getDesc(), EntityMeta.TicketFinance.code()),
    /**
     * FC has the same ticket code as FCE, so fromTicketCode on that code returns FCE, the one
     * declared first.
     */
    FC(InvoiceType.FC.getCode(),InvoiceType.FC.getDesc(), EntityMeta.TicketFinance.code()),
    MOE(InvoiceType.MOE.getCode(),InvoiceType.MOE.getDesc(), EntityMeta.TicketMedical.code()),
    /**
     * MHE shares TicketMedical with MOE, so fromTicketCode resolves that code to MOE; only
     * fromCode can return MHE.
     */
    MHE(InvoiceType.MHE.getCode(),InvoiceType.MHE.getDesc(), EntityMeta.TicketMedical.code()),
    ;

    private final String code;
    private final String name;
    private final String ticketCode;

    InvoiceTypeEnum(String code, String name,String ticketCode) {
        this.code = code;
        this.name = name;
        this.ticketCode = ticketCode;
    }

    /**
     * Linear scan over all constants that compares each stored code with equals. An unknown code
     * gives null rather than an exception, so callers must check the result before calling its
     * getters.
     */
    public static InvoiceTypeEnum fromCode(String code) {
        return  Stream.of(values())
                .filter(t->t.code.equals(code)).findFirst().orElse(null);
    }

    /**
     * Same scan on ticketCode; where several types share one ticket code, declaration order
     * decides which one is returned.
     */
    public static InvoiceTypeEnum fromTicketCode(String ticketCode) {
        return  Stream.of(values())
                .filter(t->t.ticketCode.equals(ticketCode)).findFirst().orElse(null);
    }

    /**
     * Returns true only for the S, SE and QS codes. The argument is only passed into equals and
     * never dereferenced here, so a null argument causes no dereference.
     */
    public static boolean isSpecial(String invoiceType) {
        return S.code.equals(invoiceType) || SE.code.equals(invoiceType) || QS.code.equals(invoiceType);
    }


    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getTicketCode() {
        return ticketCode;
    }
}
