/*
 * Constants naming user, invoice, image and bill fields for image queries.
 */
package com.calnelor.elephant.image.openapi.client.model;

/**
 * 图片查询条件类型
 */
public enum ImageConditionType {

    userCode, userName,
    invoiceId, invoiceType, invoiceCode, invoiceNo,
    imageId, billCode
}
