/*
 * Describes one row of the image table, keyed by id. The row carries the bill and ticket it
 * belongs to, several file paths, recognition progress, return and exception details, commit and
 * hang flags, organization and tenant data, and thirteen spare text columns. It extends the
 * package's BaseEntity, which adds the id, tenant and audit fields, and most fields carry a
 * Description label.
 */
package com.calnelor.elephant.wilmar.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;
import com.calnelor.elephant.basecommon.annotation.TableInfo;
import lombok.Data;

import java.util.Date;

/**
 * Unlike the other table rows here, this class extends the package's own BaseEntity, whose id
 * field is the key named here.
 */
@TableInfo(tableName = "image", keyName = "id", keyFieldName = "id")
@Data
public class ImageEntity extends BaseEntity{
    /**
     * taskSign and the last three fields carry no Description label.
     */
    private Integer taskSign;

    @Description("单据Code")
    private String billCode;
    @Description("扫描批次号")
    private String batchNo;
    @Description("影像大类别")
    private Integer imageCategory;
    @Description("业务类型")
    private Integer imageType;
    @Description("来源")
    private Integer imageSource;
    @Description("是否需要识别")
    private Integer requireOcrFlag;
    /**
     * The processed path and its file type are kept apart from the original ones, so both versions
     * of the file can be recorded.
     */
    @Description("原始文件路径")
    private String fileUrl;
    @Description("处理文件路径")
    private String fileUrlHandle;
    @Description("属地文件路径")
    private String fileUrlLocal;
    @Description("原处理文件路径")
    private String fileUrlOrigin;
    @Description("原始文件类型")
    private String fileType;
    @Description("处理文件类型")
    private String fileTypeHandle;
    @Description("影像提交序列")
    private Long billSeq;
    @Description("文件顺序")
    private String fileOrder;
    @Description("文件level")
    private Integer fileLevel;
    @Description("处理状态")
    private Integer recStatus;
    @Description("任务编号")
    private String taskId;
    @Description("副本数量")
    private Integer copyCount;
    @Description("识别开始时间")
    private Date recStartTime;
    @Description("识别结束时间")
    private Date recEndTime;
    /**
     * billImageId and ticketImageId point to other image rows, linking this image to the image of
     * its bill and of its ticket.
     */
    @Description("所属单据的影像ID")
    private Long billImageId;
    @Description("所属单证的影像ID")
    private Long ticketImageId;
    @Description("状态")
    private Integer status;
    @Description("提交状态")
    private Integer isManualUnhook;
    @Description("是否公共")
    private Integer isPublic;
    @Description("异常状态")
    private Integer exceptionStatus;
    @Description("退回状态")
    private Integer returnStatus;
    @Description("退回原因：")
    private Integer returnReason;
    @Description("退回备注")
    private String returnRemark;
    @Description("保留字段")
    private String reserved1;
    @Description("保留字段")
    private String reserved2;
    @Description("保留字段")
    private String reserved3;
    /**
     * isReuse, isCommit and isHang hold 0 for no and 1 for yes, as their labels state.
     */
    @Description("是否复用:0-否,1-是")
    private Integer isReuse;
    @Description("上传所属页面")
    private String pageCode;
    @Description("上传所属单据对象")
    private String billEntityCode;
    @Description("创建人代码")
    private String createUserCode;
    @Description("多票地址")
    private String moreFileUrl;
    @Description("异常信息")
    private String exceptionInfo;
    @Description("预警信息")
    private String warningInfo;
    @Description("挂接异常信息")
    private String relExceptionInfo;
    @Description("挂接预警信息")
    private String relWarningInfo;
    /**
     * isCommit goes with commitUserId, commitUserName and commitTime, which record who committed
     * the image and when.
     */
    @Description("是否提交:0-否,1-是")
    private Integer isCommit;
    @Description("提交人ID")
    private Long commitUserId;
    @Description("提交人姓名")
    private String commitUserName;
    @Description("提交时间")
    private Date commitTime;
    @Description("是否挂起:0-否,1-是")
    private Integer isHang;
    @Description("退回类型")
    private Integer returnType;
    @Description("文件名")
    private String fileName;
    @Description("组织id")
    private Long orgId;
    @Description("组织代码")
    private String orgCode;
    @Description("组织名称")
    private String orgName;
    @Description("租户code")
    private String tenantCode;
    @Description("ticketCode")
    private String ticketCode;
    @Description("计算状态")
    private Integer calculateStatus;
    @Description("文件id")
    private Long fileId;
    @Description("流水号")
    private String serialNumber;
    @Description("销方税号")
    private String sellerTaxNo;
    /**
     * ext1 to ext10 and reserved1 to reserved3 are spare text columns whose labels give them no
     * meaning.
     */
    @Description("ext1")
    private String ext1;
    @Description("ext2")
    private String ext2;
    @Description("ext3")
    private String ext3;
    @Description("ext4")
    private String ext4;
    @Description("ext5")
    private String ext5;
    @Description("ext6")
    private String ext6;
    @Description("ext7")
    private String ext7;
    @Description("ext8")
    private String ext8;
    @Description("ext9")
    private String ext9;
    @Description("ext10")
    private String ext10;
    private String fileAllImages;
    /**
     * The purchaser tenant's id and code are kept beside the row's own tenant fields.
     */
    private Long purchaserTenantId;
    private String purchaserTenantCode;
}
