/*
 * Lists signature-verification result codes for e-invoice files, each with a general message and
 * an OFD-specific message, and finds an entry by its code.
 */
package com.calnelor.elephant.image.core.business.enums;

import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * 验签结果码
 */
public enum SignResultEnum {

    TXWRVC0001("TXWRVC0001","验真成功","ofd文件验真完成"),
    TXWRVC5000("TXWRVC5000","验真参数不合法（详见备注说明）","验真参数不合法"),
    TXWRVC5101("TXWRVC5101","文件格式不正确",""),
    TXWRVC5102("TXWRVC5102","检测到票面信息缺失,疑似普通图片","签章验证不通过"),
    TXWRVC5103("TXWRVC5103","未检测到签章信息","暂不支持该票种查验"),
    TXWRVC5104("TXWRVC5104","文件疑似被篡改",""),
    TXWRVC5105("TXWRVC5105","多个证书存在差异",""),
    TXWRVC5106("TXWRVC5106","签章时间早于签章证书有效起始时间",""),
    TXWRVC5107("TXWRVC5107","签章时间超过签章证书有效截止时间",""),
    TXWRVC5108("TXWRVC5108","签章内签名值不合规",""),
    TXWRVC5109("TXWRVC5109","时间戳证书无效",""),
    TXWRVC5110("TXWRVC5110","签章内证书不合规",""),
    TXWRVC5111("TXWRVC5111","签章格式错误",""),
    TXWRVC5112("TXWRVC5112","签名未覆盖所有页",""),
    TXWRVC5901("TXWRVC5901","其他验签失败",""),
    /**
     * Its desc is empty, so getDesc returns an empty string and only ofdDesc carries text.
     */
    TXWRVC9000("TXWRVC9000","","非法发票ofd文件"),

    TXWRVC9999("TXWRVC9999","处理异常、请稍后重试","处理异常、请稍后重试");
    ;

    private String code;
    private String desc;
    private String ofdDesc;

    /**
     * A non-blank desc gets guidance appended: upload the original e-invoice file rather than a
     * scan. For example, TXWRVC5104 becomes "文件疑似被篡改，不能上传扫描件…". A blank desc is returned
     * unchanged.
     */
    public String getDesc() {
        return StringUtils.isNotBlank(desc) ? desc+"，不能上传扫描件或自制文件，请至税局下载电票源文件或联系开票方获取税控软件内下载的电票源文件进行上传":desc;
    }

    /**
     * Codes are unique, so the first match is the only match; an unknown or null code returns
     * null.
     */
    public static SignResultEnum fromCode(String code){
        return Stream.of(SignResultEnum.values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }

    SignResultEnum(String code, String desc, String ofdDesc){
        this.code = code;
        this.desc = desc;
        this.ofdDesc = ofdDesc;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returned as stored with no suffix, and empty for most codes.
     */
    public String getOfdDesc() {
        return ofdDesc;
    }
}
