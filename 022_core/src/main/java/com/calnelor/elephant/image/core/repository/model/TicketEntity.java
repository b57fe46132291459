/*
 * Holds one row of table ticket, keyed by id per @TableInfo, adding to BaseEntity the data of one
 * ticket. That data covers its code and image, bill and batch links, warning, exception and
 * verification results, and hook, return and commit state. It also covers invoice header fields,
 * amounts, delivery contact and download links. Lombok @Data supplies every getter and setter, so
 * the class holds no logic, and every field is a reference type that stays null until set.
 */
package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;
import com.calnelor.elephant.basecommon.annotation.TableInfo;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Lombok builds equals, hashCode and toString from the fields declared in this class only, not
 * from those inherited from BaseEntity.
 */
@Data
@TableInfo(tableName="ticket", keyName="id", keyFieldName="id")
public class TicketEntity extends BaseEntity {
    @Description("单证code")
    private String ticketCode;

    @Description("影像ID")
    private Long imageId;

    @Description("业务单号")
    private String billCode;

    @Description("扫描批次号")
    private String batchNo;

    @Description("预警状态")
    private Integer warningStatus;

    @Description("预警信息")
    private String warningInfo;

    @Description("异常状态")
    private Integer exceptionStatus;

    @Description("异常信息")
    private String exceptionInfo;

    @Description("异常检测项")
    private String exceptionKey;

    @Description("验真状态")
    private Integer checkStatus;

    @Description("验真备注")
    private String checkRemark;

    @Description("验真任务ID")
    private String checkTaskId;

    @Description("验真请求时间")
    private Date checkRequestTime;

    @Description("验真返回时间")
    private Date checkResponseTime;

    @Description("验真人ID")
    private Long checkUserId;

    @Description("验真人姓名")
    private String checkUserName;

    @Description("是否已挂接")
    private Integer isHooked;

    /**
     * The capital X gives Lombok accessors getXPoint and setXPoint, and java.beans.Introspector
     * keeps the property name XPoint because its first two letters are capitals; YPoint behaves
     * the same.
     */
    @Description("x点坐标")
    private Integer XPoint;

    @Description("y点坐标")
    private Integer YPoint;

    @Description("宽度")
    private Integer width;

    @Description("高度")
    private Integer height;

    @Description("角度")
    private Integer angle;

    private BigDecimal amountWithTax;

    private BigDecimal taxAmount;

    private BigDecimal amountWithoutTax;

    private Integer isPublic;

    private String ticketLabel;

    @Description("扩展字段")
    private String extFields;

    /**
     * Integer flags such as isReuse are null until set, so unboxing an unset flag into an int
     * throws NullPointerException.
     */
    @Description("是否复用:0-否,1-是")
    private Integer isReuse;

    @Description("单证状态:0-未锁定,1-已锁定,2-已完成")
    private Integer ticketStatus;

    @Description("保留字段1")
    private String reserved1;

    @Description("保留字段2")
    private String reserved2;

    @Description("保留字段3")
    private String reserved3;

    @Description("是否重复0-否，1-是")
    private Integer isRepeat;

    @Description("重复标识")
    private String repeatTag;

    @Description("创建人代码")
    private String createUserCode;

    @Description("系统来源")
    private String systemOrig;

    @Description("退回状态 0 正常 1 退回")
    private Integer backStatus;

    @Description("比对状态")
    private Integer compareStatus;

    @Description("复用标识")
    private String reuseTag;

    @Description("上传所属单据对象")
    private String billEntityCode;

    @Description("退回时间")
    private Date backTime;

    @Description("扫描人ID")
    private Long scanUserId;

    @Description("扫描人名称")
    private String scanUserName;

    @Description("是否有销货清单:0-否，1-是")
    private Integer isSalesList;

    @Description("计算状态")
    private Integer calculateStatus;

    @Description("挂接关系预警")
    private String relWarningInfo;

    @Description("挂接关系异常")
    private String relExceptionInfo;

    @Description("单证校验状态")
    private Integer ticketCheckStatus;

    @Description("处理状态：0-待处理，1-已处理")
    private Integer handleStatus;

    @Description("是否提交:0-否，1-是")
    private Integer isCommit;

    @Description("提交人ID")
    private Long commitUserId;

    @Description("提交人姓名")
    private String commitUserName;

    @Description("提交时间")
    private Date commitTime;

    @Description("挂接时间")
    private Date hookTime;

    @Description("退回类型")
    private Integer backType;

    @Description("退回原因")
    private Integer backReason;

    @Description("退回备注")
    private String backRemark;

    @Description("退回人")
    private String backUser;

    @Description("是否有封面")
    private Integer isCover;

    /**
     * These fields ending in 0 are separate from invoiceNo, invoiceCode, purchaserName and
     * purchaserTaxNo further down; setting one set leaves the other unchanged.
     */
    @Description("发票号码")
    private String invoiceNo0;

    @Description("发票代码")
    private String invoiceCode0;

    @Description("购方公司")
    private String purchaserName0;

    @Description("购方税号")
    private String purchaserTaxNo0;

    @Description("销方名称")
    private String sellerName0;

    @Description("销方税号")
    private String sellerTaxNo0;

    /**
     * java.util.Date is mutable and the Lombok getter returns the stored object, so changing that
     * object changes the entity.
     */
    @Description("开票时间")
    private Date invoiceDate0;

    @Description("上传步骤")
    private Integer uploadStatus;

    @Description("流水号")
    private String serialNumber;

    @Description("购方编号")
    private String purchaserNo0;

    @Description("销方编号")
    private String sellerNo0;

    @Description("单证类型")
    private String ticketType;

    @Description("所属组织ID")
    private Long orgId;

    @Description("收件人")
    private String receiverName;

    @Description("联系电话")
    private String receiverTel;

    @Description("收件地址")
    private String receiverAddress;

    @Description("全电发票pdfUrl")
    private String pdfDownloadUrl;

    @Description("全电发票ofdUrl")
    private String ofdDownloadUrl;

    @Description("全电发票xmlUrl")
    private String xmlDownloadUrl;

    @Description("单证标签名称")
    private String ticketLabelName;

    @Description("租户代码")
    private String tenantCode;

    @Description("发票号码")
    private String invoiceNo;

    @Description("发票代码")
    private String invoiceCode;

    @Description("发票联次")
    private String invoiceSheet;

    @Description("购方名称")
    private String purchaserName;

    @Description("购方税号")
    private String purchaserTaxNo;

    @Description("组织代码")
    private String orgCode;

    @Description("组织名称")
    private String orgName;

    /**
     * usedAmount and balanceAmount are stored independently; nothing in this class keeps the
     * balance equal to any total minus the used amount.
     */
    @Description("已用金额")
    private BigDecimal usedAmount;

    @Description("余额")
    private BigDecimal balanceAmount;

    @Description("发票类型")
    private String invoiceType;

    @Description("提交状态")
    private Integer commitStatus;

    /**
     * As a Boolean wrapper, Lombok names the getter getCopyFlag rather than isCopyFlag, and the
     * value can be null as well as true or false.
     */
    @Description("复制标识")
    private Boolean copyFlag;
}
