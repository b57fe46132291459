/*
 * Holds one row of the base_bill table as a mutable bean. The @TableInfo annotation gives the
 * table name and maps the key column id to a field named id, which is not declared in this class.
 * Each column is a private field with a getter and setter, and its @Description label carries the
 * column's meaning for code that reads the annotations. The setters run no validation and keep no
 * two fields in step. Their only processing is that nine text setters trim surrounding whitespace
 * before storing.
 */
package com.calnelor.elephant.wilmar.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;
import com.calnelor.elephant.basecommon.annotation.TableInfo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * tableName, keyName and keyFieldName must match the real table and key names, because any code
 * that maps this entity through the annotation depends on them.
 */
@TableInfo(tableName = "base_bill", keyName = "id", keyFieldName = "id")
public class BaseBillEntity extends BaseEntity {
    /**
     * Ids, counts, flags and status codes use boxed Long and Integer types, so each one stays null
     * until it is set or loaded.
     */
    @Description("影像ID")
    private Long imageId;

    /**
     * Codes such as the batch, bill type, bill code and waybill are trimmed in their setters.
     * Lookups or comparisons against stored values should use trimmed strings too.
     */
    @Description("批次号")
    private String batchNo;

    @Description("单据类型code")
    private String billTypeCode;

    @Description("单据号")
    private String billCode;

    /**
     * The three amounts are separate BigDecimal columns. No code here derives one from another or
     * checks that they agree.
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
     * The creator, scanner and time fields have setters that store only what they are given. The
     * times come out as null until a caller fills them.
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

    /**
     * Each status here has its own time field, for example logisticsStatus with logisticsTime and
     * signStatus with signTime. Setting the status leaves the time unchanged, so a caller must set
     * both.
     */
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
     * Yes/no columns are plain Integers here. Nothing limits them to particular values, so any
     * integer or null is stored as given.
     */
    @Description("是否公共")
    private Integer isPublic;

    @Description("是否敏感")
    private Integer isSecret;

    /**
     * The hang and back pairs hold a type code and a reason, but the types differ. hangReason is a
     * trimmed String, while backReason is an Integer stored as given.
     */
    @Description("挂起原因类型")
    private Integer hangType;

    @Description("挂起原因备注")
    private String hangReason;

    @Description("退回类型")
    private Integer backType;

    @Description("退回原因")
    private Integer backReason;

    /**
     * billDataStatus and billDataTime are separate fields. Changing the status with its setter
     * does not stamp billDataTime.
     */
    @Description("单据状态")
    private Integer billDataStatus;

    @Description("状态变更时间")
    private Date billDataTime;

    @Description("核验签收状态")
    private Integer verifyStatus;

    @Description("核验签收时间")
    private Date verifyTime;

    /**
     * Ticket, image, exception and warning counts are stored as given. No code here increments
     * them or checks them against one another.
     */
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
     * Starts as an empty string rather than null, so a freshly built entity returns "" from
     * getExceptionInfo. Passing null to the setter replaces this with null.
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

    /**
     * extFields is an opaque string stored untouched. Any format inside it is up to the callers.
     */
    @Description("扩展字段")
    private String extFields;

    @Description("外部状态")
    private Integer extStatus;

    /**
     * prepaymentStatus and prepaymentTime are set independently. Neither setter updates the other
     * field.
     */
    @Description("预付款状态")
    private Integer prepaymentStatus;

    @Description("预付款状态修改时间")
    private Date prepaymentTime;

    @Description("创建人代码")
    private String createUserCode;

    /**
     * Seller and purchaser tax numbers, names and codes are not trimmed, unlike billCode, so
     * leading or trailing spaces in the input are kept in the stored value.
     */
    @Description("销方税号")
    private String sellerTaxNo;

    @Description("销方名称")
    private String sellerName;

    @Description("购方税号")
    private String purchaserTaxNo;

    @Description("购方名称")
    private String purchaserName;

    @Description("流水号")
    private String serialNumber;

    /**
     * billCheckStatus and billCheckTime are yet another status-and-time pair that the caller must
     * keep in step.
     */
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
     * warningInfo, relWarningInfo and relExceptionInfo also start as empty strings. Their setters
     * neither trim nor guard against null, so null input is stored as null.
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

    /**
     * The reserved strings are stored as given. No code here reads or interprets them.
     */
    @Description("保留字段1")
    private String reserved1;

    @Description("保留字段2")
    private String reserved2;

    @Description("保留字段3")
    private String reserved3;

    /**
     * The label documents 0 for no and 1 for yes, but the setter accepts any Integer, including
     * null.
     */
    @Description("是否提交:0-否,1-是")
    private Integer isCommit;

    @Description("提交人ID")
    private Long commitUserId;

    @Description("提交人姓名")
    private String commitUserName;

    @Description("提交时间")
    private Date commitTime;

    /**
     * uploadStatus is an Integer step value with no bounds enforced here.
     */
    @Description("上传步骤")
    private Integer uploadStatus;

    /**
     * orgId is a plain Long with no link to any organisation object inside this class.
     */
    @Description("所属组织ID")
    private Long orgId;

    @Description("业务状态")
    private Integer businessStatus;

    public Long getImageId() {
        return imageId;
    }

    public void setImageId(Long imageId) {
        this.imageId = imageId;
    }

    public String getBatchNo() {
        return batchNo;
    }

    /**
     * The null check avoids a NullPointerException from trim. Null stays null, and otherwise trim
     * removes leading and trailing whitespace, so "  B001 " is stored as "B001" and "   " is
     * stored as "".
     */
    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo == null ? null : batchNo.trim();
    }

    public String getBillTypeCode() {
        return billTypeCode;
    }

    /**
     * This setter follows the same null-safe trim rule as setBatchNo.
     */
    public void setBillTypeCode(String billTypeCode) {
        this.billTypeCode = billTypeCode == null ? null : billTypeCode.trim();
    }

    public String getBillCode() {
        return billCode;
    }

    /**
     * Trimming here keeps a padded bill code from being stored with spaces. For example " BX-01"
     * becomes "BX-01".
     */
    public void setBillCode(String billCode) {
        this.billCode = billCode == null ? null : billCode.trim();
    }

    public BigDecimal getBillAmountWithTax() {
        return billAmountWithTax;
    }

    /**
     * The given BigDecimal reference is stored directly, with no rounding or scale change, so 10.5
     * and 10.50 keep their own scales.
     */
    public void setBillAmountWithTax(BigDecimal billAmountWithTax) {
        this.billAmountWithTax = billAmountWithTax;
    }

    public BigDecimal getBillTaxAmount() {
        return billTaxAmount;
    }

    public void setBillTaxAmount(BigDecimal billTaxAmount) {
        this.billTaxAmount = billTaxAmount;
    }

    public BigDecimal getBillAmountWithoutTax() {
        return billAmountWithoutTax;
    }

    public void setBillAmountWithoutTax(BigDecimal billAmountWithoutTax) {
        this.billAmountWithoutTax = billAmountWithoutTax;
    }

    public String getBillCreateUser() {
        return billCreateUser;
    }

    /**
     * This is a null-safe trim of the creator name.
     */
    public void setBillCreateUser(String billCreateUser) {
        this.billCreateUser = billCreateUser == null ? null : billCreateUser.trim();
    }

    public Date getBillCreateTime() {
        return billCreateTime;
    }

    public void setBillCreateTime(Date billCreateTime) {
        this.billCreateTime = billCreateTime;
    }

    public Long getScanUserId() {
        return scanUserId;
    }

    public void setScanUserId(Long scanUserId) {
        this.scanUserId = scanUserId;
    }

    public String getScanUserName() {
        return scanUserName;
    }

    /**
     * This is a null-safe trim of the scanner name.
     */
    public void setScanUserName(String scanUserName) {
        this.scanUserName = scanUserName == null ? null : scanUserName.trim();
    }

    public Date getScanCreateTime() {
        return scanCreateTime;
    }

    public void setScanCreateTime(Date scanCreateTime) {
        this.scanCreateTime = scanCreateTime;
    }

    public String getPackageCode() {
        return packageCode;
    }

    /**
     * This is a null-safe trim of the waybill number.
     */
    public void setPackageCode(String packageCode) {
        this.packageCode = packageCode == null ? null : packageCode.trim();
    }

    public Integer getLogisticsStatus() {
        return logisticsStatus;
    }

    public void setLogisticsStatus(Integer logisticsStatus) {
        this.logisticsStatus = logisticsStatus;
    }

    public Date getLogisticsTime() {
        return logisticsTime;
    }

    public void setLogisticsTime(Date logisticsTime) {
        this.logisticsTime = logisticsTime;
    }

    public String getLogisticRemark() {
        return logisticRemark;
    }

    /**
     * This is a null-safe trim of the logistics remark.
     */
    public void setLogisticRemark(String logisticRemark) {
        this.logisticRemark = logisticRemark == null ? null : logisticRemark.trim();
    }

    public Integer getSignStatus() {
        return signStatus;
    }

    public void setSignStatus(Integer signStatus) {
        this.signStatus = signStatus;
    }

    public Date getSignTime() {
        return signTime;
    }

    public void setSignTime(Date signTime) {
        this.signTime = signTime;
    }

    public Integer getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(Integer isPublic) {
        this.isPublic = isPublic;
    }

    public Integer getIsSecret() {
        return isSecret;
    }

    public void setIsSecret(Integer isSecret) {
        this.isSecret = isSecret;
    }

    public Integer getHangType() {
        return hangType;
    }

    public void setHangType(Integer hangType) {
        this.hangType = hangType;
    }

    public String getHangReason() {
        return hangReason;
    }

    /**
     * This is a null-safe trim of the hang reason. The verify-hang reason setter further down does
     * not trim.
     */
    public void setHangReason(String hangReason) {
        this.hangReason = hangReason == null ? null : hangReason.trim();
    }

    public Integer getBackType() {
        return backType;
    }

    public void setBackType(Integer backType) {
        this.backType = backType;
    }

    public Integer getBackReason() {
        return backReason;
    }

    public void setBackReason(Integer backReason) {
        this.backReason = backReason;
    }

    public Integer getBillDataStatus() {
        return billDataStatus;
    }

    /**
     * Only the status changes here. A caller that needs the change time recorded must also call
     * setBillDataTime.
     */
    public void setBillDataStatus(Integer billDataStatus) {
        this.billDataStatus = billDataStatus;
    }

    public Date getBillDataTime() {
        return billDataTime;
    }

    public void setBillDataTime(Date billDataTime) {
        this.billDataTime = billDataTime;
    }

    public Integer getVerifyStatus() {
        return verifyStatus;
    }

    public void setVerifyStatus(Integer verifyStatus) {
        this.verifyStatus = verifyStatus;
    }

    public Date getVerifyTime() {
        return verifyTime;
    }

    public void setVerifyTime(Date verifyTime) {
        this.verifyTime = verifyTime;
    }

    public Integer getTicketCount() {
        return ticketCount;
    }

    public void setTicketCount(Integer ticketCount) {
        this.ticketCount = ticketCount;
    }

    public Integer getImageCount() {
        return imageCount;
    }

    public void setImageCount(Integer imageCount) {
        this.imageCount = imageCount;
    }

    public Integer getExceptionCount() {
        return exceptionCount;
    }

    public void setExceptionCount(Integer exceptionCount) {
        this.exceptionCount = exceptionCount;
    }

    public Integer getWarningCount() {
        return warningCount;
    }

    public void setWarningCount(Integer warningCount) {
        this.warningCount = warningCount;
    }

    public Integer getIsException() {
        return isException;
    }

    public void setIsException(Integer isException) {
        this.isException = isException;
    }

    public String getExceptionInfo() {
        return exceptionInfo;
    }

    /**
     * Input is trimmed, but unlike the empty-string field default, null input leaves the field
     * null.
     */
    public void setExceptionInfo(String exceptionInfo) {
        this.exceptionInfo = exceptionInfo == null ? null : exceptionInfo.trim();
    }

    public String getBackRemark() {
        return backRemark;
    }

    /**
     * The back remark is stored exactly as given, so surrounding whitespace is kept, unlike
     * hangReason.
     */
    public void setBackRemark(String backRemark) {
        this.backRemark = backRemark;
    }

    public Integer getUnqualityType() {
        return unqualityType;
    }

    public void setUnqualityType(Integer unqualityType) {
        this.unqualityType = unqualityType;
    }

    public String getUnqualityReason() {
        return unqualityReason;
    }

    public void setUnqualityReason(String unqualityReason) {
        this.unqualityReason = unqualityReason;
    }

    public Integer getVerifyHangType() {
        return verifyHangType;
    }

    public void setVerifyHangType(Integer verifyHangType) {
        this.verifyHangType = verifyHangType;
    }

    public String getVerifyHangReason() {
        return verifyHangReason;
    }

    public void setVerifyHangReason(String verifyHangReason) {
        this.verifyHangReason = verifyHangReason;
    }

    public String getSystemOrig() {
        return systemOrig;
    }

    /**
     * The system origin string is stored as given, with no trim and no check against known values.
     */
    public void setSystemOrig(String systemOrig) {
        this.systemOrig = systemOrig;
    }

    public Integer getIsPrepayment() {
        return isPrepayment;
    }

    public void setIsPrepayment(Integer isPrepayment) {
        this.isPrepayment = isPrepayment;
    }

    public String getExtFields() {
        return extFields;
    }

    public void setExtFields(String extFields) {
        this.extFields = extFields;
    }

    public Integer getExtStatus() {
        return extStatus;
    }

    public void setExtStatus(Integer extStatus) {
        this.extStatus = extStatus;
    }

    public Integer getPrepaymentStatus() {
        return prepaymentStatus;
    }

    public void setPrepaymentStatus(Integer prepaymentStatus) {
        this.prepaymentStatus = prepaymentStatus;
    }

    public Date getPrepaymentTime() {
        return prepaymentTime;
    }

    public void setPrepaymentTime(Date prepaymentTime) {
        this.prepaymentTime = prepaymentTime;
    }

    public String getCreateUserCode() {
        return createUserCode;
    }

    public void setCreateUserCode(String createUserCode) {
        this.createUserCode = createUserCode;
    }

    public String getSellerTaxNo() {
        return sellerTaxNo;
    }

    /**
     * The tax number is stored without trimming, so " 123" and "123" remain different stored
     * values.
     */
    public void setSellerTaxNo(String sellerTaxNo) {
        this.sellerTaxNo = sellerTaxNo;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getPurchaserTaxNo() {
        return purchaserTaxNo;
    }

    public void setPurchaserTaxNo(String purchaserTaxNo) {
        this.purchaserTaxNo = purchaserTaxNo;
    }

    public String getPurchaserName() {
        return purchaserName;
    }

    public void setPurchaserName(String purchaserName) {
        this.purchaserName = purchaserName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Integer getBillCheckStatus() {
        return billCheckStatus;
    }

    public void setBillCheckStatus(Integer billCheckStatus) {
        this.billCheckStatus = billCheckStatus;
    }

    public Date getBillCheckTime() {
        return billCheckTime;
    }

    public void setBillCheckTime(Date billCheckTime) {
        this.billCheckTime = billCheckTime;
    }

    public String getPurchaserCode() {
        return purchaserCode;
    }

    public void setPurchaserCode(String purchaserCode) {
        this.purchaserCode = purchaserCode;
    }

    public String getSellerCode() {
        return sellerCode;
    }

    public void setSellerCode(String sellerCode) {
        this.sellerCode = sellerCode;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Integer getBackOrig() {
        return backOrig;
    }

    public void setBackOrig(Integer backOrig) {
        this.backOrig = backOrig;
    }

    public Integer getCalculateStatus() {
        return calculateStatus;
    }

    public void setCalculateStatus(Integer calculateStatus) {
        this.calculateStatus = calculateStatus;
    }

    public Integer getIsWarning() {
        return isWarning;
    }

    public void setIsWarning(Integer isWarning) {
        this.isWarning = isWarning;
    }

    public String getWarningInfo() {
        return warningInfo;
    }

    /**
     * There is no trim and no null guard, so setWarningInfo(null) replaces the empty-string
     * default with null.
     */
    public void setWarningInfo(String warningInfo) {
        this.warningInfo = warningInfo;
    }

    public String getRelWarningInfo() {
        return relWarningInfo;
    }

    public void setRelWarningInfo(String relWarningInfo) {
        this.relWarningInfo = relWarningInfo;
    }

    public String getRelExceptionInfo() {
        return relExceptionInfo;
    }

    /**
     * This stores the relation exception text as given, with the same null behaviour as
     * setWarningInfo.
     */
    public void setRelExceptionInfo(String relExceptionInfo) {
        this.relExceptionInfo = relExceptionInfo;
    }

    public String getPurchaserNo() {
        return purchaserNo;
    }

    public void setPurchaserNo(String purchaserNo) {
        this.purchaserNo = purchaserNo;
    }

    public String getBackUser() {
        return backUser;
    }

    public void setBackUser(String backUser) {
        this.backUser = backUser;
    }

    public String getReserved1() {
        return reserved1;
    }

    public void setReserved1(String reserved1) {
        this.reserved1 = reserved1;
    }

    public String getReserved2() {
        return reserved2;
    }

    public void setReserved2(String reserved2) {
        this.reserved2 = reserved2;
    }

    public String getReserved3() {
        return reserved3;
    }

    public void setReserved3(String reserved3) {
        this.reserved3 = reserved3;
    }

    public Integer getIsCommit() {
        return isCommit;
    }

    /**
     * Any Integer is accepted here. Whether 0 and 1 are the only values used depends on the
     * callers.
     */
    public void setIsCommit(Integer isCommit) {
        this.isCommit = isCommit;
    }

    public Long getCommitUserId() {
        return commitUserId;
    }

    public void setCommitUserId(Long commitUserId) {
        this.commitUserId = commitUserId;
    }

    public String getCommitUserName() {
        return commitUserName;
    }

    public void setCommitUserName(String commitUserName) {
        this.commitUserName = commitUserName;
    }

    public Date getCommitTime() {
        return commitTime;
    }

    public void setCommitTime(Date commitTime) {
        this.commitTime = commitTime;
    }

    public Integer getUploadStatus() {
        return uploadStatus;
    }

    /**
     * The upload step is stored as given. No ordering between steps is enforced here.
     */
    public void setUploadStatus(Integer uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public Long getOrgId() {
        return orgId;
    }

    /**
     * orgId is stored as given, with null allowed.
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Integer getBusinessStatus() {
        return businessStatus;
    }

    /**
     * The business status is stored as given. No time field is paired with this one.
     */
    public void setBusinessStatus(Integer businessStatus) {
        this.businessStatus = businessStatus;
    }
}
