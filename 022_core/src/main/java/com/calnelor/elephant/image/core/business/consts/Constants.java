/*
 * Holds shared constants: map keys for ticket counts, flags and comparison results, short code
 * strings, and three lists that group invoice type codes into electric, normal and special sets. A
 * code can sit in more than one list: CE, CT, CB and QC appear in both the electric and normal
 * lists, and SE and QS appear in both the electric and special lists. A check against one list
 * therefore does not rule out the others.
 */
package com.calnelor.elephant.image.core.business.consts;

import com.calnelor.imagesaas.dict.InvoiceType;

import java.util.Arrays;
import java.util.List;

/**
 * core 常量
 */
public interface Constants {

    /**
     * 有票数目
     */
    String TICKET_INVOICE_COUNT = "ticketInvoiceCount";

    /**
     * 无票数目
     */
    String NONE_TICKET_INVOICE_COUNT = "noneTicketInvoiceCount";

    /**
     * 附件数目
     */
    String ATTACHMENT_COUNT = "attachmentCount";

    /**
     * 无票数据
     */
    String NONE_TICKET_INVOICE = "noneTicketInvoice";

    /**
     * 漏票标识
     */
    String TICKET_MISSING_FLAG = "missingFlag";

    /**
     * 发票不同字段名称
     */
    String TICKET_DIFFERENT_FIELDS = "differentFields";

    /**
     * 比对异常标识
     */
    String TICKET_COMPARE_EXCEPTION_FLAG = "compareExceptionFlag";

    /**
     * 漏票数量
     */
    String TICKET_MISSING_COUNT = "missingCount";

    /**
     *  不一致数量
     */
    String TICKET_DIFFERENT_COUNT = "differentCount";

    /**
     * 默认页码
     */
    Integer DEFUALT_CURRENT_PAGE = 1;

    /**
     * 比对前缀
     */
    String COMPARE_PREFIX = "compare_";

    /**
     * 公司
     */
    String TEXT_COMPANY = "公司";

    /**
     *
     * 默认转变后的图片的URL
     */
    String DEFAULT_TRANSFORM_IMAGE_URL = "defaultTransformImageUrl";

    /**
     * 空字符串
     */
    String EMPTY_STRING = "-";

    /**
     * 比对
     */
    String COMPARE_STRING = "compare";

    String HTTP = "http";

    /**
     * ZERO to THREE are strings, not numbers, so they compare with equals against string codes.
     */
    String ZERO = "0";

    String One = "1";

    String TWO = "2";

    String THREE = "3";

    String ALL_ELECTRIC_INVOICE_CODE = "全电发票";

    /**
     * 有无电子发票标识标识
     */
    String TICKET_AUDIT_FLAG = "ticketAuditFlag";

    /**
     * pdf是否转多语言标识
     */
    String PDF_TO_LANG_IMAGE = "pdfToLangImage";

    /** 电票类型 */
    List<String> ELECTRIC_INVOICE_TYPE  = Arrays.asList(InvoiceType.CE.getCode(), InvoiceType.SE.getCode(),
            InvoiceType.CT.getCode(), InvoiceType.CB.getCode(), InvoiceType.QS.getCode(), InvoiceType.QC.getCode());

    /** 普票类型 */
    List<String> NORMAL_INVOICE_TYPE  = Arrays.asList(InvoiceType.C.getCode(), InvoiceType.CE.getCode(),
            InvoiceType.CT.getCode(), InvoiceType.CB.getCode(), InvoiceType.CJ.getCode(),
            InvoiceType.CD.getCode(), InvoiceType.QC.getCode(), InvoiceType.CZ.getCode());

    /** 专票类型 */
    List<String> SPECIAL_INVOICE_TYPE  = Arrays.asList(InvoiceType.S.getCode(), InvoiceType.SE.getCode(),
            InvoiceType.QS.getCode(), InvoiceType.SZ.getCode());


    /** 租户 */
    String TENANT_CODE = "tenantCode";

    /**
     * Computed as -8*60*60*1000 = -28,800,000 milliseconds, that is eight hours before the epoch;
     * the L suffix makes the product a long.
     */
    long EMPTY_TIMESTAMP = -8*60*60*1000L;

    /**
     * 60*60*24*1000 = 86,400,000 milliseconds, one day.
     */
    long ONE_DAY_TIMESTAMP = 60*60*24*1000L;

}
