/*
 * Prepares data for QR-code-based image collection. initQrcodeImage gives a new Image default
 * status codes for a QR-code source, and analyzeQrcode turns a comma-separated QR payload into the
 * matching Ticket subtype. randomUrl appends a random rid parameter to a URL. The methods share no
 * state: each call builds fresh objects, and the two private helpers turn bad amounts or dates
 * into zero or null instead of throwing.
 */
package com.calnelor.elephant.image.core.business.application.collect.upload.service;

import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.BackType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.CalculateStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.ExceptionStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.ImageSource;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.ImageType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.InvoiceSheet;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.InvoiceType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.IsPublic;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.RecStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.VehicleSheet;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.YesNo;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Image;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Ticket;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TicketInvoice;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TicketUsedCar;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TicketVehicle;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class QrcodeService {

    public Image initQrcodeImage() {
        Image image = new Image();
        image.setIsPublic(IsPublic._0.getCode());
        image.setBillCode("");
        image.setRequireOcrFlag(YesNo._0.getCode());
        image.setRecStatus(RecStatus._2.getCode());
        image.setCalculateStatus(CalculateStatus._1.getCode());
        image.setImageType(ImageType._2.getCode());
        image.setIsManualUnhook(YesNo._0.getCode());
        image.setExceptionStatus(ExceptionStatus._0.getCode());
        image.setReturnStatus(BackType._0.getCode());
        image.setFileUrlLocal("");
        image.setFileType(".jpg");
        image.setFileTypeHandle(".jpg");
        // calculateStatus is assigned twice in this method, and this later value is the one the
        // Image keeps.
        image.setCalculateStatus(YesNo._1.getCode());
        image.setImageSource(ImageSource._3.getCode());
        image.setCreateTime(LocalDateTime.now());
        // The batch number is the creation time in epoch milliseconds, so two calls in the same
        // millisecond get the same batch number.
        image.setBatchNo(String.valueOf(System.currentTimeMillis()));

        return image;
    }

    /**
     * qrcode must not be null, because split is called on it directly. The method returns null for
     * payloads it cannot map.
     */
    public Ticket analyzeQrcode(String qrcode) {
        // A limit of -1 keeps trailing empty fields, so a payload ending in commas still counts
        // toward the field total.
        String[] qrCodes = qrcode.split(",", -1);

        // Fields 1 through 6 are read below, so fewer than 7 fields cannot be parsed.
        if (Array.getLength(qrCodes) < 7) {
            return null;
        }

        Ticket ticket;
        // Field 1 picks the subtype: "03" gives a vehicle ticket, "15" a used-car ticket, and any
        // other value a general invoice.
        switch (qrCodes[1]) {
            case "03":
                ticket = new TicketVehicle();
                ticket.setInvoiceType(InvoiceType.J.getCode());
                ((TicketVehicle) ticket).setVehicleSheet(VehicleSheet._1.getCode());
                ticket.setTicketCode(EntityMeta.TicketVehicle.code());
                break;

            case "15":
                ticket = new TicketUsedCar();
                ticket.setInvoiceType(InvoiceType.VS.getCode());
                ticket.setTicketCode(EntityMeta.TicketUsedCar.code());
                break;

            default:
                ticket = new TicketInvoice();
                ticket.setInvoiceType(InvoiceType.C.getCode());
                ticket.setInvoiceSheet(InvoiceSheet._1.getCode());
                ticket.setTicketCode(EntityMeta.TicketInvoice.code());
        }

        // Amounts start at zero, so whichever amount the chosen branch does not fill stays at zero
        // rather than null.
        ticket.setAmountWithTax(BigDecimal.ZERO);
        ticket.setAmountWithoutTax(BigDecimal.ZERO);
        ticket.setTaxAmount(BigDecimal.ZERO);

        // A 20-character number takes a separate path. The invoice type becomes QC whatever the
        // subtype chosen above, field 4 is stored as the amount with tax, and field 6 is not read.
        if (StringUtils.length(qrCodes[3]) == 20) {
            ticket.setInvoiceType(InvoiceType.QC.getCode());
            ticket.setInvoiceCode("全电发票");
            ticket.setInvoiceNo(qrCodes[3]);
            ticket.setAmountWithTax(toBigDecimal(qrCodes[4]));
            ticket.setInvoiceDate(toLocalDate(qrCodes[5]));
            return ticket;
        } else if (StringUtils.length(qrCodes[3]) != 8) {
            return null;
        }

        // Field 2 becomes the invoice code, field 4 the amount without tax, and field 6 the check
        // code.
        ticket.setInvoiceCode(qrCodes[2]);
        ticket.setInvoiceNo(qrCodes[3]);
        ticket.setAmountWithoutTax(toBigDecimal(qrCodes[4]));
        ticket.setInvoiceDate(toLocalDate(qrCodes[5]));
        ticket.setCheckCode(qrCodes[6]);
        return ticket;

    }

    private LocalDateTime toLocalDate(String invoiceDate) {
        // Hyphens are removed and the first 8 characters are kept, so yyyy-MM-dd and yyyyMMdd both
        // become yyyyMMdd before parsing.
        String dateStr = StringUtils.substring(RegExUtils.replaceAll(invoiceDate, "-", ""), 0, 8);
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
            // into a later date instead of failing.
            Date date = new SimpleDateFormat("yyyyMMdd").parse(dateStr);
            // The parse uses the JVM default time zone, and the instant is then read at UTC+8. The
            // result is midnight only when the default zone is UTC+8.
            return Instant.ofEpochMilli(date.getTime()).atZone(ZoneOffset.ofHours(8)).toLocalDateTime();
        } catch (Exception e) {
            // A parse failure is logged and the date is left null; the ticket is still returned.
            log.error("转换失败", e);
        }
        return null;
    }

    private BigDecimal toBigDecimal(String amount) {
        try {
            // Null or non-numeric text throws here, and the catch turns it into zero.
            return new BigDecimal(amount);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    public String randomUrl(String url) {
        if(StringUtils.isBlank(url)) {
            return url;
        }
        // The parameter is joined with "?" when the URL has no query yet, otherwise with "&". A
        // blank or null URL is returned unchanged.
        if (!StringUtils.contains(url, "?")) {
            // RandomUtils.nextLong returns a non-negative value, so the rid never has a minus
            // sign.
            return StringUtils.join(url, "?rid=", RandomUtils.nextLong());
        } else {
            return StringUtils.join(url, "&rid=", RandomUtils.nextLong());
        }
    }
}
