/*
 * Holds one dictionary item: its code, value expression and path, plus flags, levels and remarks
 * for each kind of check (verify, sensitive, black list, legal, company name, replace, sign). It
 * is serializable, and Lombok's @Data generates its accessors, equals, hashCode and toString.
 */
package com.calnelor.elephant.image.core.domain.config.bean;

import java.io.Serializable;

import lombok.Data;

@Data
public class ConfigDictionaryItem implements Serializable {
    //规则代码
    private String itemCode;
    //规则表达式
    private String itemValue;
    //规则执行路径
    private String path;

    private boolean checkVerify;
    //比对字段
    private String verifyFields;
    private Integer verifyLevel;

    private boolean checkSensitive;
    private Integer sensitiveLevel;
    private String sensitiveRemark;

    private boolean checkBlack;
    private Integer blackLevel;
    private String blackRemark;

    private boolean checkLegal;
    /**
     * Unlike the other level fields, which are Integer, this one is a String.
     */
    private String legalLevel;
    private String legalRemark;

    private boolean checkCompanyName;

    private boolean checkCompanyNameEffectiveDate;

    private String verifyRemark;
    private String verifySolution;
    private String verifyExpression;

    private boolean checkReplace;

    private boolean checkReplaceTax;

    private Integer replaceLevel;
    private String replaceExpression;
    /**
     * Defaults to an empty string, so unlike the other object fields it is not null on a new item.
     */
    private String replaceMessage = "";

    private boolean checkSign;

    /**
     * Declaring the two-argument constructor removes the implicit default, so this no-argument one
     * is kept explicitly.
     */
    public ConfigDictionaryItem() {
    }

    /**
     * Sets only the code and the value. Every flag starts false and every other field null, apart
     * from replaceMessage.
     */
    public ConfigDictionaryItem(String key, String value) {
        this.itemCode = key;
        this.itemValue = value;
    }

}
