/*
 * Flat record for one image. It carries file urls, bill and ticket links, recognition and
 * exception state, ownership and organisation data.
 */
package com.calnelor.elephant.image.client.model;

import java.util.Date;
import lombok.Data;

@Data
public class ImageDTO {
    /**
     * The id and imageId fields are separate Long fields, and nothing in this class keeps them
     * equal.
     */
    private Long id;

    /**
     * Three url variants sit side by side: fileUrl, fileUrlHandle and fileUrlOrigin.
     */
    private String fileUrl;
    private String fileUrlHandle;
    private String fileUrlOrigin;
    private String batchNo;
    private Integer imageCategory;
    private String imageSource;
    private String fileType;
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
    private Long imageId;
    private Long tenantId;
    /**
     * fileOrder is a String here, while MoveImageRequest sends fileOrder as an Integer.
     */
    private String fileOrder;
    private String fileLevel;
    private String taskId;
    private Integer copyCount;
    private Date recStartTime;
    private Date recEndTime;
    private Long ownerUserId;
    private String ownerUserName;
    private Integer auditBackStatus;
    private Integer calculateStatus;
    private Integer isAdd;
    private Integer isChange;
    private Integer isReplace;
    private Long orgId;
    private String orgCode;
    private String orgName;
    private String ticketName;
    private String serialNumber;
}
