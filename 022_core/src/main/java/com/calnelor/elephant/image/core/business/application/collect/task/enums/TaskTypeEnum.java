/*
 * Enumerates task types, each pairing a string code, a display name, a SpEL expression that
 * recognises an incoming message header, the queue its results go to, and two counter keys.
 * fromType finds a type by its code, and expression evaluates every type's expression against a
 * header object and returns the first that is true, or null. Several types share queue and counter
 * keys; for example VERIFY, FLIGHT_VERIFY and OFD_VERIFY all use imageVerifyCallbackQueue.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.enums;

import java.util.Arrays;

import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * Each expression reads the header through #header with ?., so a null header makes requestName
 * null, the eq test false, and && stops before the rest. Customer numbers are built from a prefix
 * plus the JVM's env system property: with env=test, OCR matches only the exact customerNo
 * "imageOCR_test", while VERIFY matches any customerNo starting with "imageVerify_test".
 */
public enum TaskTypeEnum {

    /** 影像识别 */
    OCR("1", "影像识别", "#header?.requestName eq 'melete' && #header?.others?.get('customerNo') eq 'imageOCR_'+T(System).getProperty('env')", "imageOCRCallbackQueue","image_task_ocr_count","image_task_ocr_history_count"),
    /** 发票验真 */
    VERIFY("2", "发票验真", "#header?.requestName eq 'invoiceVerifyUploadResult' && #header?.others?.get('customerNo').startsWith('imageVerify_'+T(System).getProperty('env'))", "imageVerifyCallbackQueue","image_task_ticket_verify_count","image_task_ticket_verify_history_count"),
    /** 文件转换 */
    FILE_TRANSFORM("3", "文件转换", "#header?.requestName eq 'melete' && #header?.others?.get('customerNo') eq 'fileTransform_'+T(System).getProperty('env')", "imageFileTransFormCallbackQueue","image_task_file_transform_count","image_task_file_transform_history_count"),
    /** pdf转换 */
    PDF_TRANSFORM("4", "PDF文件转换", "#header?.requestName eq 'melete' && #header?.others?.get('customerNo') eq 'pdfTransform_'+T(System).getProperty('env')", "imagePdfTransFormCallbackQueue","image_task_pdf_transform_count","image_task_pdf_transform_history_count"),
    /** ofd文件转换 */
    OFD_TRANSFORM("5", "OFD文件转换", "#header?.requestName eq 'melete' && #header?.others?.get('customerNo') eq 'ofdTransform_'+T(System).getProperty('env')", "imageOfdTransFormCallbackQueue","image_task_ofd_transform_count","image_task_ofd_transform_history_count"),
    /** 比对-影像识别 */
    COMPARE_OCR("6", "比对影像识别", "#header?.requestName eq 'melete' && #header?.others?.get('customerNo') eq 'compareImageOCR_'+T(System).getProperty('env')", "compareImageOCRCallbackQueue","image_task_ocr_count","image_task_ocr_history_count"),
    /** 比对-发票验真 */
    COMPARE_VERIFY("7", "比对发票验真", "#header?.requestName eq 'invoiceVerifyUploadResult' && #header?.others?.get('customerNo').startsWith('compareImageVerify_'+T(System).getProperty('env'))", "compareImageVerifyCallbackQueue","image_task_ticket_verify_count","image_task_ticket_verify_history_count"),
    /** 比对-文件转换 */
    COMPARE_FILE_TRANSFORM("8", "比对文件转换", "#header?.requestName eq 'melete' && #header?.others?.get('customerNo') eq 'compareFileTransform_'+T(System).getProperty('env')", "compareImageFileTransFormCallbackQueue","image_task_file_transform_count","image_task_file_transform_history_count"),
    /** 比对-pdf转换 */
    COMPARE_PDF_TRANSFORM("9", "比对PDF文件转换", "#header?.requestName eq 'melete' && #header?.others?.get('customerNo') eq 'comparePdfTransform_'+T(System).getProperty('env')", "compareImagePdfTransFormCallbackQueue","image_task_pdf_transform_count","image_task_pdf_transform_history_count"),
    /** 比对-ofd文件转换 */
    COMPARE_OFD_TRANSFORM("10", "比对OFD文件转换", "#header?.requestName eq 'melete' && #header?.others?.get('customerNo').startsWith('compareOfdTransform_'+T(System).getProperty('env'))" , "compareImageOfdTransFormCallbackQueue","image_task_ofd_transform_count","image_task_ofd_transform_history_count"),
    /** 航空电子行程单验真 */
    FLIGHT_VERIFY("11", "航空电子行程单验真", "#header?.requestName eq 'invoiceVerifyFlightUploadResult' && #header?.others?.get('customerNo').startsWith('imageFlightVerify_'+T(System).getProperty('env'))", "imageVerifyCallbackQueue","image_task_ticket_verify_count","image_task_ticket_verify_history_count"),
    /** ofd验真 */
    OFD_VERIFY("12", "ofd验真", "#header?.requestName eq 'invoiceVerifyOfdUploadResult' && #header?.others?.get('customerNo') eq 'imageOfdVerify_'+T(System).getProperty('env')", "imageVerifyCallbackQueue","image_task_ticket_verify_count","image_task_ticket_verify_history_count"),

    /** 比对-航空电子行程单验真 */
    COMPARE_FLIGHT_VERIFY("13", "比对航空电子行程单验真", "#header?.requestName eq 'invoiceVerifyFlightUploadResult' && #header?.others?.get('customerNo').startsWith('compareImageFlightVerify_'+T(System).getProperty('env'))", "compareImageVerifyCallbackQueue","image_task_ticket_verify_count","image_task_ticket_verify_history_count"),
    /** 比对-ofd验真 */
    COMPARE_OFD_VERIFY("14", "比对ofd验真", "#header?.requestName eq 'invoiceVerifyOfdUploadResult' && #header?.others?.get('customerNo').startsWith('compareImageOfdVerify_'+T(System).getProperty('env'))", "compareImageVerifyCallbackQueue","image_task_ticket_verify_count","image_task_ticket_verify_history_count"),

    /** 协同发票接收 */
    COOPERATE_TICKET("15", "协同发票接收", "#header?.requestName eq 'invoice_notify_eventv4'", "cooperateTicketQueue", "invoice_notify_eventv4_count", "invoice_notify_eventv4_count"),

    /** 用户状态变更 */
    TENANT_USER_CHANGE_STATUS("16", "用户状态变更", "#header?.requestName eq 'tenant.user.change.status'", "tenantUserChangeStatusQueue", "tenant.user.change.status_count", "tenant.user.change.status_count"),
    ;

    /**
     * Arguments are stored in declaration order; COOPERATE_TICKET and TENANT_USER_CHANGE_STATUS
     * pass the same key for both counters.
     */
    TaskTypeEnum(String type, String name, String expression, String mqName, String prmCounterKey, String prmCounterHistoryKey) {
        this.type = type;
        this.name = name;
        this.expression = expression;
        this.mqName = mqName;
        this.prmCounterKey = prmCounterKey;
        this.prmCounterHistoryKey = prmCounterHistoryKey;
    }

    /**
     * Codes run "1" to "16" with no repeats, so fromType maps each code to exactly one type.
     */
    private final String type;
    private final String name;
    /**
     * SpEL source text; it is parsed afresh on every call to expression rather than cached.
     */
    private final String expression;
    /**
     * Queue name used as the destination by compensators, e.g. VerifyTaskCompensate publishes or
     * hands off verify results under it.
     */
    private final String mqName;
    private final String prmCounterKey;
    private final String prmCounterHistoryKey;


    /**
     * Linear scan by code; an unknown or null code finds nothing and returns null. For example
     * "11" gives FLIGHT_VERIFY.
     */
    public static TaskTypeEnum fromType(String type) {
        return Arrays.stream(TaskTypeEnum.values())
                .filter(item -> item.type.equals(type))
                .findFirst()
                .orElse(null);
    }

    /**
     * A new parser and context are created for each call, so nothing is shared between concurrent
     * callers.
     */
    public static TaskTypeEnum expression(Object root) {
        ExpressionParser parser = new SpelExpressionParser();

        // StandardEvaluationContext permits type references, which the T(System) calls inside the
        // expressions rely on.
        EvaluationContext context = new StandardEvaluationContext();

        // The header is bound as a variable, not as the root object, which is why every expression
        // begins with #header.
        context.setVariable("header", root);

        // Expressions are tried in declaration order and evaluation stops at the first true one,
        // so earlier constants take priority if two could match.
        return Arrays.stream(TaskTypeEnum.values())
                .filter(item -> parser.parseExpression(item.expression).getValue(context, boolean.class))
                .findFirst()
                .orElse(null);
    }

    public String getType() {
        return type;
    }

    /**
     * This name is what VerifyTaskCompensate sends as the verifyType header.
     */
    public String getName() {
        return name;
    }

    public String getExpression() {
        return expression;
    }

    public String getMqName() {
        return mqName;
    }

    public String getPrmCounterKey() {
        return prmCounterKey;
    }

    public String getPrmCounterHistoryKey() {
        return prmCounterHistoryKey;
    }
}
