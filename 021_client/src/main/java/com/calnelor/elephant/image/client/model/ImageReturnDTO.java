/*
 * One image return record: the bill and image it concerns, its type, reason and remark, and who
 * created it and when.
 */
package com.calnelor.elephant.image.client.model;

import java.util.Date;

import lombok.Data;

@Data
public class ImageReturnDTO {
    private Long id;
    private String billCode;
    private Long imageId;
    private String returnType;
    private String returnReason;
    private String returnRemark;
    private Date createTime;
    private String createUserName;
}
