/*
 * Carries invoice recognition details as plain string fields, with getters, setters, equals,
 * hashCode and toString generated by Lombok's @Data.
 */
package com.calnelor.elephant.image.openapi.client.model;

import lombok.Data;

@Data
public class InvoiceRecognition {

  private String recognizeStatus;

  private String recognizeUserName;

  private String invoiceImageUrl;

  private String recognizeTime;

  private String invoiceSheet;

  private String fileType;

  private String fileSuffix;

  private String fileOrigin;

}
