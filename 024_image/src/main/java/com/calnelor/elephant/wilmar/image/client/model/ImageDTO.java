/*
 * Flat image record holding an id, three file URL variants, a batch number, bill, entity and page
 * codes, OCR and recognition flags, and exception and warning texts. Codes such as imageCategory,
 * fileType, imageType and exceptionStatus are bare Integers with no range check here.
 */
package com.calnelor.elephant.wilmar.image.client.model;

import lombok.Data;

@Data
public class ImageDTO {
    private Long id;

    private String fileUrl;
    private String fileUrlHandle;
    private String fileUrlOrigin;
    private String batchNo;
    private Integer imageCategory;
    private String imageSource;
    private Integer fileType;
    private String fileTypeHandle;
    private Integer isPublic;
    private String billCode;
    private Integer imageType;
    private Integer requireOcrFlag;
    private Integer recStatus;
    private String ticketCode;
    private String virtualID;
    private String billEntityCode;
    private String pageCode;
    private Integer exceptionStatus;
    private String exceptionInfo;
    private String warningInfo;

}
