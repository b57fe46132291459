/*
 * Lombok @Data bean whose fields carry a task's file and image URLs, file type, retry count,
 * status, start and end times, exception text, invoice number and code, and an integer system
 * origin.
 */
package com.calnelor.elephant.wilmar.image.core.repository.model;

import lombok.Data;

import java.util.Date;

/**
 * Row of the entity-engine object taskFile.
 */
@Data
public class TaskFileEntity extends BaseEntity {
    private String messageInfo;
    private String imageUrl;
    private String fileUrl;
    private String fileType;
    private Integer retryCount;
    private Integer taskStatus;
    private String invoiceNo;
    private String taskId;
    private Date endTime;
    private Date startTime;
    private String exceptionInfo;
    private String invoiceCode;
    private Integer systemOrig;

}
