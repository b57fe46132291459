/*
 * Holds bill notice settings: a list of enabled notice types, each with an optional number, plus
 * subject and body templates with ${...} placeholders for receive and compare notices. enabled and
 * max reparse enabledTypes on every call, so a value set later through the Lombok setter takes
 * effect at once.
 */
package com.calnelor.elephant.image.core.business.application.config.common.domain;

import com.google.common.base.Splitter;
import com.calnelor.general.utils.GeneralUtil;

import java.io.Serializable;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

@Data
@EqualsAndHashCode
@ToString
public class BillNoticeConfig implements Serializable {

    /**
     * Comma-separated entries of the form type or type:number. Nothing is trimmed, so a space next
     * to a comma becomes part of the type name and that type no longer matches.
     */
    private String enabledTypes = "email_receive:3,email_compare";

    private String subjectReceiveTpl = "单据[${bill.billCode}]稽核状态[${auditStatus}]";

    private String contentReceiveTpl = "提单人：${billCreateUser} </br> " +
            "收单人：${billReceiveUser} </br> " +
            "财务收单通知内容：${content} </br> " +
            "单据号：${bill.billCode} </br> " +
            "异常预警内容：${error}";

    private String subjectCompareTpl = "您的提交的单据${bill.billCode}下发票存在异常，请处理！";

    private String contentCompareTpl = "提单人：${billCreateUser} </br> " +
            "收单人：${billReceiveUser} </br> " +
            "单据号：${bill.billCode} </br> " +
            "${error}";


    public boolean enabled(String type) {
        return Splitter.on(",")
                .splitToList(enabledTypes)
                .stream()
                .map(t -> t.split(":")[0])
                .collect(Collectors.toList()).contains(type);
    }

    /**
     * With the default value this returns 3 for email_receive, and null for email_compare (no
     * number) or for a type that is not listed.
     */
    public Integer max(String type) {
        Optional<String> typeOptional = Splitter.on(",")
                .splitToList(enabledTypes)
                .stream()
                .filter(t -> t.split(":")[0].equals(type))
                .findAny();

        return typeOptional.map(s -> {
            String[] array = StringUtils.split(s, ":");
            return (array.length > 1) ? GeneralUtil.asInteger(array[1]) : null;
        }).orElse(null);
    }
}
