/*
 * Holds one entry of a dictionary's value: the dictionary service parses a dictionary's stored
 * JSON array into a list of these, finds an entry by itemCode and hands back its itemValue.
 * Besides that code/value pair, each entry carries flags, levels and remarks for verify,
 * sensitive, black and legal checks, plus an expression string, all as plain bean properties with
 * no logic of their own.
 */
package com.calnelor.elephant.wilmar.image.core.domain.config.bean;

import java.io.Serializable;

/**
 * 对应数据字典配置
 */
public class ConfigDictionaryItem implements Serializable {

    /**
     * Lookup key matched with equals in the service's selectItem, which calls equals on this
     * value, so entries that are meant to be looked up need a non-null code.
     */
    private String itemCode;

    /**
     * Returned as text by selectItem; getDictionaryJson(Map, ...) reads it as the JSON array of
     * field mappings it walks.
     */
    private String itemValue;

    /**
     * Primitive booleans, so each check flag is false whenever the JSON omits it.
     */
    private boolean checkVerify;

    private String verifyFields;

    private boolean checkSensitive;

    private Integer sensitiveLevel;

    private String sensitiveRemark;

    private boolean checkBlack;

    private Integer blackLevel;

    private String blackRemark;

    private boolean checkLegal;

    private Integer legalLevel;

    private String legalRemark;

    /**
     * Stored only; getDictionaryJson evaluates the "expression" key of each mapping element, not
     * this field.
     */
    private String expression;

    /**
     * fastjson binding in JSON.parseArray(text, ConfigDictionaryItem.class) builds entries through
     * this no-argument constructor and then fills them through the setters.
     */
    public ConfigDictionaryItem() {

    }

    /**
     * Leaves every flag false and every level, remark and expression null.
     */
    public ConfigDictionaryItem(String itemCode, String itemValue) {
        this.itemCode = itemCode;
        this.itemValue = itemValue;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getItemValue() {
        return itemValue;
    }

    public void setItemValue(String itemValue) {
        this.itemValue = itemValue;
    }

    public boolean isCheckVerify() {
        return checkVerify;
    }

    public void setCheckVerify(boolean checkVerify) {
        this.checkVerify = checkVerify;
    }

    public String getVerifyFields() {
        return verifyFields;
    }

    public void setVerifyFields(String verifyFields) {
        this.verifyFields = verifyFields;
    }

    public boolean isCheckSensitive() {
        return checkSensitive;
    }

    public void setCheckSensitive(boolean checkSensitive) {
        this.checkSensitive = checkSensitive;
    }

    public boolean isCheckBlack() {
        return checkBlack;
    }

    public void setCheckBlack(boolean checkBlack) {
        this.checkBlack = checkBlack;
    }

    public boolean isCheckLegal() {
        return checkLegal;
    }

    public void setCheckLegal(boolean checkLegal) {
        this.checkLegal = checkLegal;
    }

    public String getSensitiveRemark() {
        return sensitiveRemark;
    }

    public void setSensitiveRemark(String sensitiveRemark) {
        this.sensitiveRemark = sensitiveRemark;
    }

    public String getBlackRemark() {
        return blackRemark;
    }

    public void setBlackRemark(String blackRemark) {
        this.blackRemark = blackRemark;
    }

    public String getLegalRemark() {
        return legalRemark;
    }

    public void setLegalRemark(String legalRemark) {
        this.legalRemark = legalRemark;
    }

    public Integer getBlackLevel() {
        return blackLevel;
    }

    public void setBlackLevel(Integer blackLevel) {
        this.blackLevel = blackLevel;
    }

    public Integer getLegalLevel() {
        return legalLevel;
    }

    public void setLegalLevel(Integer legalLevel) {
        this.legalLevel = legalLevel;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
