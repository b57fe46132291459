/*
 * Maps verification result codes to display text for three document channels (invoice, flight
 * itinerary and OFD file), each with a description and a suggested solution. Callers look up an
 * entry by its code string with fromCode, then read the channel's text through the getters. The
 * ticket-aware solution getters return the static text, except on TXWRVC5001. That entry checks
 * the ticket's invoice date and returns a different message when the invoice was issued today.
 */
package com.calnelor.elephant.image.core.business.enums;

import com.calnelor.imagesaas.metadata.EntityMeta;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.collections4.MapUtils;

/**
 * 验证结果
 */
public enum VerifyResultEnum {
    TXWRVC0001(2, "TXWRVC0001", "查验成功", "查验成功", "查验成功", "", "", ""),
    TXWRVC0002(1, "TXWRVC0002", "", "", "ofd文件查验处理中、请稍后查询", "", "", ""),
    TXWRVC0204(1, "TXWRVC0204", "验真结果尚未返回、请稍后查询", "行程单查验处理中，请稍后再试", "验真结果尚未返回、请稍后查询", "", "", ""),
    TXWRVC0400(3, "TXWRVC0400", "不存在相应的任务号,请检查后再试", "不存在相应的任务号，请检查后再试", "不存在相应的任务号,请检查后再试", "请删除影像后重新上传", "请删除影像后重新上传", "请删除影像后重新上传"),
    TXWRVC5000(3, "TXWRVC5000", "查验请求参数格式不合法", "", "验真参数不合法", "请删除影像后重新上传", "", "请删除影像后重新上传"),
    /**
     * Segments wrapped in <flag> markers are stored as-is; nothing in this enum strips or
     * interprets them.
     */
    TXWRVC5001(3, "TXWRVC5001", "<flag>查无此票</flag>", "行程单号印刷序号格式不正确", "查无此票", "请核对发票信息（发票代码、发票号码、发票日期、不含税金额、含税金额、校验码、销方税号）是否识别错误，如有误<flag>点击编辑按钮修改</flag>后保存重新验真。若刚取得的发票，可于24小时后点击重新验真，若多次查无此票，请联系开票方。", "请删除影像后重新上传", "请核对发票信息（发票代码、发票号码、发票日期、不含税金额、含税金额、校验码、销方税号）是否识别错误，如有误点击编辑按钮修改后保存重新验真。若刚取得的发票，可于24小时后点击重新验真，若多次查无此票，请联系开票方。") {
        @Override
        public String getInvoiceSolution(Map<String, Object> ticket) {
            // getLongValue yields 0 when the key is missing or the value cannot be read as a
            // number. So a ticket without a date takes the static fallback below.
            long invoiceDate = MapUtils.getLongValue(ticket, EntityMeta.Ticket.INVOICE_DATE.code());
            if (invoiceDate <= 0){
                return this.getInvoiceSolution();
            }
            // The date is read as epoch milliseconds and placed in the JVM's default time zone, so
            // "today" depends on the server zone.
            LocalDateTime localTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(invoiceDate), ZoneId.systemDefault());
            LocalDateTime startTime = LocalDate.now().atTime(0,0,0);
            LocalDateTime endTime = LocalDate.now().atTime(23,59,59);
            // Both bounds are inclusive. For example, an invoice dated today at 10:00 returns the
            // same-day message, while one dated yesterday at 10:00 falls through to the static
            // invoice text.
            if (localTime.compareTo(startTime) >= 0 && localTime.compareTo(endTime) <= 0){
                return "未查验到当前发票，<flag>当日开具的发票</flag>同步国税平台需要一定时间，<flag>请4小时后或次日查验</flag>。";
            }
            return this.getInvoiceSolution();
        }

        @Override
        public String getOfdSolution(Map<String, Object> ticket) {
            // OFD tickets reuse the invoice logic. The fallback is therefore invoiceSolution, with
            // its <flag> markers, not the ofdSolution field.
            return this.getInvoiceSolution(ticket);
        }
    },
    TXWRVC5002(3, "TXWRVC5002", "国税验真四要素不一致，请核对发票影像信息", "电子客票号格式不正确", "国税验真四要素不一致，请核对发票影像信息", "请核对发票信息和识别结果是否一致，若不一致请修改一致后重新验真，若一致该票可能存在异常请联系开票方", "请点击编辑修改电子客票号，保证和行程单上一致", "请核对发票信息和识别结果是否一致，若不一致请修改一致后重新验真，若一致该票可能存在异常请联系开票方"),
    TXWRVC5003(3, "TXWRVC5003", "<flag>超过该张发票当日查验次数</flag>", "旅客姓名格式不正确", "超过该张发票当日查验次数", "请于次日点击重新验真", "请点击编辑，修改旅客姓名，保证和行程单上一致", "请于次日点击重新验真"),
    TXWRVC5004(3, "TXWRVC5004", "", "集团、分组代码不能为空", "", "", "", ""),
    TXWRVC5005(3, "TXWRVC5005", "", "合计金额格式不正确", "", "", "请点击编辑，修改合计金额，保证和发票上一致", ""),
    TXWRVC5006(3, "TXWRVC5006", "", "验真失败，输入的信息不匹配，可能为假行程单，请检查输入内容", "", "", "可能为假行程单，请核对发票信息和识别结果是否一致", ""),
    TXWRVC5007(3, "TXWRVC5007", "", "客票超出验真期限", "", "", "请上传最近3年内的行程单", ""),
    TXWRVC5010(3, "TXWRVC5010", "<flag>国税系统升级中</flag>,请稍后再试", "", "国税系统升级中,请稍后再试", "可于24小时后点击重新验真", "", ""),
    TXWRVC5011(3, "TXWRVC5011", "<flag>国税异常、请重试</flag>", "", "国税异常、请重试", "可于24小时后点击重新验真", "", "可于24小时后点击重新验真"),
    TXWRVC5102(3, "TXWRVC5102", "", "", "签章验证不通过", "", "", "请上传电子发票的PDF或OFD文件，不要上传电子发票截图、照片等"),
    TXWRVC5103(3, "TXWRVC5103", "", "", "暂不支持该票种查验", "", "", "请勿上传该类型发票"),
    TXWRVC9000(3, "TXWRVC9000", "", "", "非法发票ofd文件", "", "", "请上传电子发票的PDF或OFD文件，不要上传电子发票截图、照片等"),
    TXWRVC9999(3, "TXWRVC9999", "", "处理异常、请稍后重试", "处理异常、请稍后重试", "", "请删除影像后重新上传", "请删除影像后重新上传"),
    NO_RESPONSE(3, "noResponse", "获取验真结果超时，请稍后重试", "获取验真结果超时，请稍后重试", "获取验真结果超时，请稍后重试", "请点击重新验真按钮，重新发起验真", "请点击重新验真按钮，重新发起验真", "请点击重新验真按钮，重新发起验真"),
    ;

    /**
     * Each channel has a description and a solution field; an empty string means the entry has no
     * text for that channel.
     */
    private Integer checkStatus;
    private String code;
    private String invoiceDesc;
    private String flightDesc;
    private String ofdDesc;
    private String invoiceSolution;
    private String flightSolution;
    private String ofdSolution;

    /**
     * Argument order must match the columns in the constant list above: status, code, then
     * invoice, flight and OFD descriptions, then the three solutions.
     */
    VerifyResultEnum(Integer checkStatus, String code, String invoiceDesc, String flightDesc, String ofdDesc, String invoiceSolution, String flightSolution, String ofdSolution) {
        this.checkStatus = checkStatus;
        this.code = code;
        this.invoiceDesc = invoiceDesc;
        this.flightDesc = flightDesc;
        this.ofdDesc = ofdDesc;
        this.invoiceSolution = invoiceSolution;
        this.flightSolution = flightSolution;
        this.ofdSolution = ofdSolution;
    }

    /**
     * Linear scan comparing the code field, not the constant name, so NO_RESPONSE is found by
     * "noResponse". An unknown or null code returns null rather than throwing.
     */
    public static VerifyResultEnum fromCode(String code){
        return Stream.of(values()).filter(t-> t.code.equals(code)).findFirst().orElse(null);
    }

    /**
     * The ticket is ignored here; only TXWRVC5001 overrides this to inspect it.
     */
    public String getInvoiceSolution(Map<String, Object> ticket){
        return this.invoiceSolution;
    }

    public String getOfdSolution(Map<String, Object> ticket){
        return this.ofdSolution;
    }

    public Integer getCheckStatus() {
        return checkStatus;
    }

    public String getCode() {
        return code;
    }

    public String getInvoiceDesc() {
        return invoiceDesc;
    }

    public String getFlightDesc() {
        return flightDesc;
    }

    public String getOfdDesc() {
        return ofdDesc;
    }

    /**
     * Returns the raw field without the date check; the TXWRVC5001 override calls this as its
     * fallback.
     */
    public String getInvoiceSolution() {
        return invoiceSolution;
    }

    public String getFlightSolution() {
        return flightSolution;
    }

    public String getOfdSolution() {
        return ofdSolution;
    }
}
