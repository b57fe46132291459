/*
 * Holds six string properties, with plain getters and setters and no validation: a type and a
 * field for each of two objects, an operator and a message. The class implements Serializable, so
 * an instance can be serialized and passed on as one value.
 */
package com.calnelor.elephant.basecommon.bean;

import java.io.Serializable;

public class BillExceptionBean implements Serializable {

    /**
     * Each field is null until its setter is called. No setter checks, trims or converts its
     * argument.
     */
    private String firstObjType;
    private String firstObjField;
    private String secondObjType;
    private String secondObjField;
    private String operator;
    private String message;

    public String getFirstObjType() {
        return firstObjType;
    }

    public void setFirstObjType(String firstObjType) {
        this.firstObjType = firstObjType;
    }

    public String getFirstObjField() {
        return firstObjField;
    }

    public void setFirstObjField(String firstObjField) {
        this.firstObjField = firstObjField;
    }

    public String getSecondObjType() {
        return secondObjType;
    }

    public void setSecondObjType(String secondObjType) {
        this.secondObjType = secondObjType;
    }

    public String getSecondObjField() {
        return secondObjField;
    }

    public void setSecondObjField(String secondObjField) {
        this.secondObjField = secondObjField;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
