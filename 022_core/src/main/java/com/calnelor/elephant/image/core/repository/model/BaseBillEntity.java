/*
 * Holds one bill record for the base_bill table as a mutable bean whose accessors, equality and
 * string form are generated by Lombok. Its fields cover the bill's amounts, its scan, logistics,
 * sign-off, verification, audit and commit steps, and its buyer, seller and organisation details.
 * Each field carries a Description label, and the class-level TableInfo names the table and its
 * key column, id. The class only holds state: callers fill it through the generated setters and
 * read it back through the getters.
 */
package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;
import com.calnelor.elephant.basecommon.annotation.TableInfo;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Data generates a getter and setter for every field, plus toString and equals/hashCode. The
 * EqualsAndHashCode setting makes equality compare only the fields declared here and ignore all
 * state inherited from BaseEntity.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@TableInfo(tableName = "base_bill", keyName = "id", keyFieldName = "id")
public class BaseBillEntity extends BaseEntity {

    @Description("影像ID")
    private Long imageId;

    @Description("批次号")
    private String batchNo;

    @Description("单据类型code")
    private String billTypeCode;

    @Description("单据号")
    private String billCode;

    /**
     * The generated equals compares BigDecimal fields with BigDecimal.equals, which also checks
     * scale. An amount of 1.0 therefore does not equal 1.00, so two otherwise identical bills
     * compare unequal.
     */
    @Description("单据金额")
    private BigDecimal billAmountWithTax;

    @Description("单据含税金额")
    private BigDecimal billTaxAmount;

    @Description("单据不含税金额")
    private BigDecimal billAmountWithoutTax;

    @Description("提单人")
    private String billCreateUser;

    /**
     * The Date fields are mutable, and the plain Lombok getters and setters share the stored
     * instance. Changing a Date returned by a getter also changes this entity.
     */
    @Description("提单时间")
    private Date billCreateTime;

    @Description("扫描人ID")
    private Long scanUserId;

    @Description("扫描人姓名")
    private String scanUserName;

    @Description("扫描时间")
    private Date scanCreateTime;

    @Description("运单号")
    private String packageCode;

    @Description("物流状态")
    private Integer logisticsStatus;

    @Description("寄送时间")
    private Date logisticsTime;

    @Description("物流备注")
    private String logisticRemark;

    @Description("签收状态")
    private Integer signStatus;

    @Description("签收时间")
    private Date signTime;

    /**
     * The flag and status fields are boxed Integer, so an unset value is null. Unboxing one into
     * an int throws NullPointerException.
     */
    @Description("是否公共")
    private Integer isPublic;

    @Description("是否敏感")
    private Integer isSecret;

    @Description("挂起原因类型")
    private Integer hangType;

    @Description("挂起原因备注")
    private String hangReason;

    @Description("退回类型")
    private Integer backType;

    @Description("退回原因")
    private Integer backReason;

    @Description("单据状态")
    private Integer billDataStatus;

    @Description("状态变更时间")
    private Date billDataTime;

    @Description("核验签收状态")
    private Integer verifyStatus;

    @Description("核验签收时间")
    private Date verifyTime;

    @Description("单据下的单证影像数量")
    private Integer ticketCount;
    @Description("已有影像张数")
    private Integer imageCount;
    @Description("异常数")
    private Integer exceptionCount;
    @Description("预警数")
    private Integer warningCount;

    @Description("单据是否异常")
    private Integer isException;

    /**
     * This starts as an empty string rather than null, but only on a freshly constructed instance.
     * The setter still accepts null.
     */
    @Description("单据异常信息")
    private String exceptionInfo = "";

    @Description("退回原因备注")
    private String backRemark;

    @Description("不合格类型")
    private Integer unqualityType;

    @Description("不合格原因")
    private String unqualityReason;

    @Description("核验挂起类型")
    private Integer verifyHangType;

    @Description("核验挂起原因")
    private String verifyHangReason;

    @Description("系统来源")
    private String systemOrig;

    @Description("是否预付款")
    private Integer isPrepayment;

    @Description("扩展字段")
    private String extFields;

    @Description("外部状态")
    private Integer extStatus;

    @Description("预付款状态")
    private Integer prepaymentStatus;

    @Description("预付款状态修改时间")
    private Date prepaymentTime;

    @Description("创建人代码")
    private String createUserCode;

    @Description("销方税号")
    private String sellerTaxNo;

    @Description("销方名称")
    private String sellerName;

    /**
     * The purchaser tax number and name start non-null in the same way, while the matching seller
     * fields above start as null.
     */
    @Description("购方税号")
    private String purchaserTaxNo = "";

    @Description("购方名称")
    private String purchaserName = "";

    @Description("流水号")
    private String serialNumber;

    @Description("单据校验状态")
    private Integer billCheckStatus;

    @Description("单据校验状态变更时间")
    private Date billCheckTime;

    @Description("购方代码")
    private String purchaserCode;

    @Description("销方代码")
    private String sellerCode;

    @Description("备注")
    private String remark;
    @Description("退回来源")
    private Integer backOrig;

    @Description("计算状态")
    private Integer calculateStatus;

    @Description("单据是否异常")
    private Integer isWarning;

    /**
     * The three warning and relation info strings below share this non-null starting value, like
     * exceptionInfo.
     */
    @Description("单据预警信息")
    private String warningInfo = "";

    @Description("挂接关系预警")
    private String relWarningInfo = "";

    @Description("挂接关系异常")
    private String relExceptionInfo = "";

    @Description("购方编号")
    private String purchaserNo;

    @Description("退回人")
    private String backUser;

    @Description("保留字段1")
    private String reserved1;

    @Description("保留字段2")
    private String reserved2;

    @Description("保留字段3")
    private String reserved3;

    @Description("是否提交:0-否,1-是")
    private Integer isCommit;

    @Description("提交人ID")
    private Long commitUserId;

    @Description("提交人姓名")
    private String commitUserName;

    @Description("提交时间")
    private Date commitTime;

    @Description("组织id")
    private Long orgId;

    @Description("组织代码")
    private String orgCode;

    @Description("组织名称")
    private String orgName;

    @Description("是否推送单据")
    private Integer isPushBill;

    @Description("是否替换封面")
    private Integer isCover;

    @Description("业务子类型")
    private String businessType;

    @Description("单据用途")
    private String billUse;

    @Description("比对结果")
    private Integer compareStatus;

    @Description("稽核状态")
    private Integer auditStatus;

    @Description("稽核备注")
    private String auditRemark;

    @Description("稽核备注")
    private Date auditTime;

    @Description("稽核人id")
    private Long auditUserId;

    @Description("稽核人姓名")
    private String auditUserName;

    @Description("外部业务单号")
    private String settlementNo;

    @Description("稽核扫描匹配字段")
    private String compareScanMatchField;

    @Description("单据审核完成时间")
    private Date completeTime;

    @Description("主单据状态")
    private Integer mainBillDataStatus;

    private String receiveStatus;

    /**
     * Because the type is boxed Boolean, Lombok names the getter getCompareTriggered instead of
     * isCompareTriggered. The field can also be null as well as true or false.
     */
    private Boolean compareTriggered;

    /**
     * These two counts are Long, while ticketCount and imageCount above are Integer. Code that
     * adds them together has to convert between the two types.
     */
    private Long electricCount;//电票份数

    private Long paperCount;//纸票份数

    /**
     * The ext1 to ext10 fields and the strings after them have no Description label. Any code that
     * reads labels from the Description annotation finds none for them.
     */
    private String ext1;
    private String ext2;
    private String ext3;
    private String ext4;
    private String ext5;
    private String ext6;
    private String ext7;
    private String ext8;
    private String ext9;
    private String ext10;
    private String ticketException;
    private String ticketWarning;
    private String systemSource;
    private String billCreateEmail;
    private String backFlag;
    private String tenantCode;
}
