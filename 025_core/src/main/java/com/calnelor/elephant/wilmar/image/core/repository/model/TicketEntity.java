/*
 * Holds one row of the ticket table as a mutable bean. @TableInfo names the table and its id key,
 * and each field declared here is private and is read and written only through its own getter and
 * setter pair. Status flags, coordinates and ids are boxed Integer or Long, so each can be null as
 * well as zero. Money is held as BigDecimal and times as java.util.Date. The eight string setters
 * from setTicketCode through setCheckUserName trim whitespace before storing, while the string
 * setters from setTicketLabel onward store exactly what they receive. No method checks ranges,
 * cross-field consistency or the order in which setters are called.
 */
package com.calnelor.elephant.wilmar.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;
import com.calnelor.elephant.basecommon.annotation.TableInfo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * keyName and keyFieldName both name id, yet no id field is declared in this class itself, so
 * changing either value means checking the fields this class inherits.
 */
@TableInfo(tableName="ticket", keyName="id", keyFieldName="id")
public class TicketEntity extends BaseEntity {

    /**
     * Only setTicketCode writes this private field, so once it is set the value never carries
     * leading or trailing whitespace.
     */
    @Description("单证code")
    private String ticketCode;

    /**
     * Boxed Long, so a ticket with no image reference reads as null rather than 0.
     */
    @Description("影像ID")
    private Long imageId;

    @Description("业务单号")
    private String billCode;

    @Description("扫描批次号")
    private String batchNo;

    /**
     * Set independently of warningInfo; nothing keeps the status and the text in step, so a status
     * can be present while its info is null, and the other way round.
     */
    @Description("预警状态")
    private Integer warningStatus;

    @Description("预警信息")
    private String warningInfo;

    @Description("异常状态")
    private Integer exceptionStatus;

    @Description("异常信息")
    private String exceptionInfo;

    @Description("验真状态")
    private Integer checkStatus;

    @Description("验真备注")
    private String checkRemark;

    @Description("验真任务ID")
    private String checkTaskId;

    /**
     * The request and response times are separate Date fields, and nothing checks that the
     * response time comes after the request time.
     */
    @Description("验真请求时间")
    private Date checkRequestTime;

    @Description("验真返回时间")
    private Date checkResponseTime;

    @Description("验真人ID")
    private Long checkUserId;

    @Description("验真人姓名")
    private String checkUserName;

    /**
     * Held as an Integer rather than a boolean, so it can be null, and setIsHooked stores any
     * integer it is given, not just 0 or 1.
     */
    @Description("是否已挂接")
    private Integer isHooked;

    /**
     * The field name starts with two capitals, so JavaBeans introspection keeps the property name
     * XPoint as it stands for getXPoint and setXPoint rather than lowering the first letter;
     * YPoint behaves the same way.
     */
    @Description("x点坐标")
    private Integer XPoint;

    @Description("y点坐标")
    private Integer YPoint;

    /**
     * Width, height and angle are plain Integer values; no setter rejects negatives or limits
     * angle to a range, so setAngle(450) is stored as 450.
     */
    @Description("宽度")
    private Integer width;

    @Description("高度")
    private Integer height;

    @Description("角度")
    private Integer angle;

    /**
     * The three amounts are stored separately, and nothing checks that amountWithTax equals
     * taxAmount plus amountWithoutTax; 113.00, 13.00 and 100.00 are kept as given, and so is any
     * mismatched set.
     */
    private BigDecimal amountWithTax;

    private BigDecimal taxAmount;

    private BigDecimal amountWithoutTax;

    /**
     * Integer flag with no description or range check; null and any integer are both accepted.
     */
    private Integer isPublic;

    private String ticketLabel;

    /**
     * Kept as one string that this class never parses, so its inner format is decided entirely by
     * the code that writes it.
     */
    @Description("扩展字段")
    private String extFields;

    @Description("是否复用:0-否,1-是")
    private Integer isReuse;

    /**
     * setTicketStatus stores any Integer, so a value outside those listed in the annotation, such
     * as 3, is accepted here and must be kept out by callers.
     */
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

    /**
     * backStatus, backTime, backType, backReason, backRemark and backUser are independent fields;
     * setting backStatus to 1 does not stamp backTime or fill the others.
     */
    @Description("退回状态 0 正常 1 退回")
    private Integer backStatus;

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

    /**
     * Setting isCommit does not fill commitUserId, commitUserName or commitTime, so each of those
     * must be set on its own call.
     */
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
     * The invoice header strings from here on are stored raw, with no trimming or format check, so
     * a number read with trailing spaces keeps them.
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

    /**
     * The three download URLs are plain strings; this class neither validates nor fetches them.
     */
    @Description("全电发票pdfUrl")
    private String pdfDownloadUrl;

    @Description("全电发票ofdUrl")
    private String ofdDownloadUrl;

    @Description("全电发票xmlUrl")
    private String xmlDownloadUrl;

    public String getTicketCode() {
        // Returns the trimmed code, or null when it was never set or was set to null.
        return ticketCode;
    }

    public void setTicketCode(String ticketCode) {
        // Null stays null; otherwise String.trim strips leading and trailing characters up to the
        // space character, so "  T01\t" becomes "T01" and a string of only spaces becomes empty.
        this.ticketCode = ticketCode == null ? null : ticketCode.trim();
    }

    public Long getImageId() {
        return imageId;
    }

    public void setImageId(Long imageId) {
        // Stored as given, including null; no check that the id refers to an existing image.
        this.imageId = imageId;
    }

    public String getBillCode() {
        return billCode;
    }

    public void setBillCode(String billCode) {
        // Trimmed like the ticket code, so " B100 " and "B100" end up equal after being set.
        this.billCode = billCode == null ? null : billCode.trim();
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        // Same null-preserving trim as setTicketCode, applied to the batch number.
        this.batchNo = batchNo == null ? null : batchNo.trim();
    }

    public Integer getWarningStatus() {
        return warningStatus;
    }

    public void setWarningStatus(Integer warningStatus) {
        this.warningStatus = warningStatus;
    }

    public String getWarningInfo() {
        return warningInfo;
    }

    public void setWarningInfo(String warningInfo) {
        // Trimmed before storing, so surrounding line breaks in a generated warning message are
        // removed while inner ones are kept.
        this.warningInfo = warningInfo == null ? null : warningInfo.trim();
    }

    public Integer getExceptionStatus() {
        return exceptionStatus;
    }

    public void setExceptionStatus(Integer exceptionStatus) {
        this.exceptionStatus = exceptionStatus;
    }

    public String getExceptionInfo() {
        return exceptionInfo;
    }

    public void setExceptionInfo(String exceptionInfo) {
        // Same trim as setWarningInfo; inner whitespace and line breaks in the message survive.
        this.exceptionInfo = exceptionInfo == null ? null : exceptionInfo.trim();
    }

    public Integer getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(Integer checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getCheckRemark() {
        return checkRemark;
    }

    public void setCheckRemark(String checkRemark) {
        // Null is kept as null, and any other remark is stored trimmed.
        this.checkRemark = checkRemark == null ? null : checkRemark.trim();
    }

    public String getCheckTaskId() {
        return checkTaskId;
    }

    public void setCheckTaskId(String checkTaskId) {
        // The task id is trimmed, so an id with stray padding is stored without it.
        this.checkTaskId = checkTaskId == null ? null : checkTaskId.trim();
    }

    public Date getCheckRequestTime() {
        return checkRequestTime;
    }

    public void setCheckRequestTime(Date checkRequestTime) {
        // Stores the caller's Date reference without copying it, so a later change to that Date
        // object through setTime shows up through getCheckRequestTime.
        this.checkRequestTime = checkRequestTime;
    }

    public Date getCheckResponseTime() {
        return checkResponseTime;
    }

    public void setCheckResponseTime(Date checkResponseTime) {
        this.checkResponseTime = checkResponseTime;
    }

    public Long getCheckUserId() {
        return checkUserId;
    }

    public void setCheckUserId(Long checkUserId) {
        this.checkUserId = checkUserId;
    }

    public String getCheckUserName() {
        return checkUserName;
    }

    public void setCheckUserName(String checkUserName) {
        // Last of the trimming setters; string setters below this one store their input unchanged.
        this.checkUserName = checkUserName == null ? null : checkUserName.trim();
    }

    public Integer getIsHooked() {
        return isHooked;
    }

    public void setIsHooked(Integer isHooked) {
        this.isHooked = isHooked;
    }

    public Integer getXPoint() {
        return XPoint;
    }

    public void setXPoint(Integer XPoint) {
        // Accepts null and any int value; the coordinate is not tied to width, height or the image
        // bounds.
        this.XPoint = XPoint;
    }

    public Integer getYPoint() {
        return YPoint;
    }

    public void setYPoint(Integer YPoint) {
        this.YPoint = YPoint;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getAngle() {
        return angle;
    }

    public void setAngle(Integer angle) {
        this.angle = angle;
    }

    public BigDecimal getAmountWithTax() {
        return amountWithTax;
    }

    public void setAmountWithTax(BigDecimal amountWithTax) {
        // BigDecimal is immutable, so sharing the reference cannot change the stored amount, but
        // scale is kept as given: 100 and 100.00 are not equal under equals.
        this.amountWithTax = amountWithTax;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getAmountWithoutTax() {
        return amountWithoutTax;
    }

    public void setAmountWithoutTax(BigDecimal amountWithoutTax) {
        this.amountWithoutTax = amountWithoutTax;
    }

    public Integer getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(Integer isPublic) {
        this.isPublic = isPublic;
    }

    public String getTicketLabel() {
        return ticketLabel;
    }

    public void setTicketLabel(String ticketLabel) {
        // Stored without trimming, unlike setTicketCode, so " A " keeps its spaces.
        this.ticketLabel = ticketLabel;
    }

    public String getExtFields() {
        return extFields;
    }

    public void setExtFields(String extFields) {
        this.extFields = extFields;
    }

    public Integer getIsReuse() {
        return isReuse;
    }

    public void setIsReuse(Integer isReuse) {
        this.isReuse = isReuse;
    }

    public Integer getTicketStatus() {
        return ticketStatus;
    }

    public void setTicketStatus(Integer ticketStatus) {
        // Any Integer, including null, replaces the current status; moving between states is not
        // checked here.
        this.ticketStatus = ticketStatus;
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

    public Integer getIsRepeat() {
        return isRepeat;
    }

    public void setIsRepeat(Integer isRepeat) {
        this.isRepeat = isRepeat;
    }

    public String getRepeatTag() {
        return repeatTag;
    }

    public void setRepeatTag(String repeatTag) {
        this.repeatTag = repeatTag;
    }

    public String getCreateUserCode() {
        return createUserCode;
    }

    public void setCreateUserCode(String createUserCode) {
        this.createUserCode = createUserCode;
    }

    public String getSystemOrig() {
        return systemOrig;
    }

    public void setSystemOrig(String systemOrig) {
        this.systemOrig = systemOrig;
    }

    public Integer getBackStatus() {
        return backStatus;
    }

    public void setBackStatus(Integer backStatus) {
        this.backStatus = backStatus;
    }

    public String getReuseTag() {
        return reuseTag;
    }

    public void setReuseTag(String reuseTag) {
        this.reuseTag = reuseTag;
    }

    public String getBillEntityCode() {
        return billEntityCode;
    }

    public void setBillEntityCode(String billEntityCode) {
        this.billEntityCode = billEntityCode;
    }

    public Date getBackTime() {
        return backTime;
    }

    public void setBackTime(Date backTime) {
        this.backTime = backTime;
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

    public void setScanUserName(String scanUserName) {
        this.scanUserName = scanUserName;
    }

    public Integer getIsSalesList() {
        return isSalesList;
    }

    public void setIsSalesList(Integer isSalesList) {
        this.isSalesList = isSalesList;
    }

    public Integer getCalculateStatus() {
        return calculateStatus;
    }

    public void setCalculateStatus(Integer calculateStatus) {
        this.calculateStatus = calculateStatus;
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

    public void setRelExceptionInfo(String relExceptionInfo) {
        this.relExceptionInfo = relExceptionInfo;
    }

    public Integer getTicketCheckStatus() {
        return ticketCheckStatus;
    }

    public void setTicketCheckStatus(Integer ticketCheckStatus) {
        this.ticketCheckStatus = ticketCheckStatus;
    }

    public Integer getHandleStatus() {
        return handleStatus;
    }

    public void setHandleStatus(Integer handleStatus) {
        this.handleStatus = handleStatus;
    }

    public Integer getIsCommit() {
        return isCommit;
    }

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
        // Stores the Date reference as passed; the same sharing applies as for
        // setCheckRequestTime.
        this.commitTime = commitTime;
    }

    public Date getHookTime() {
        return hookTime;
    }

    public void setHookTime(Date hookTime) {
        this.hookTime = hookTime;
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

    public String getBackRemark() {
        return backRemark;
    }

    public void setBackRemark(String backRemark) {
        this.backRemark = backRemark;
    }

    public String getBackUser() {
        return backUser;
    }

    public void setBackUser(String backUser) {
        this.backUser = backUser;
    }

    public Integer getIsCover() {
        return isCover;
    }

    public void setIsCover(Integer isCover) {
        this.isCover = isCover;
    }

    public String getInvoiceNo0() {
        return invoiceNo0;
    }

    public void setInvoiceNo0(String invoiceNo0) {
        this.invoiceNo0 = invoiceNo0;
    }

    public String getInvoiceCode0() {
        return invoiceCode0;
    }

    public void setInvoiceCode0(String invoiceCode0) {
        this.invoiceCode0 = invoiceCode0;
    }

    public String getPurchaserName0() {
        return purchaserName0;
    }

    public void setPurchaserName0(String purchaserName0) {
        this.purchaserName0 = purchaserName0;
    }

    public String getPurchaserTaxNo0() {
        return purchaserTaxNo0;
    }

    public void setPurchaserTaxNo0(String purchaserTaxNo0) {
        this.purchaserTaxNo0 = purchaserTaxNo0;
    }

    public String getSellerName0() {
        return sellerName0;
    }

    public void setSellerName0(String sellerName0) {
        this.sellerName0 = sellerName0;
    }

    public String getSellerTaxNo0() {
        return sellerTaxNo0;
    }

    public void setSellerTaxNo0(String sellerTaxNo0) {
        this.sellerTaxNo0 = sellerTaxNo0;
    }

    public Date getInvoiceDate0() {
        return invoiceDate0;
    }

    public void setInvoiceDate0(Date invoiceDate0) {
        this.invoiceDate0 = invoiceDate0;
    }

    public Integer getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(Integer uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getPurchaserNo0() {
        return purchaserNo0;
    }

    public void setPurchaserNo0(String purchaserNo0) {
        this.purchaserNo0 = purchaserNo0;
    }

    public String getSellerNo0() {
        return sellerNo0;
    }

    public void setSellerNo0(String sellerNo0) {
        this.sellerNo0 = sellerNo0;
    }

    public String getTicketType() {
        return ticketType;
    }

    public void setTicketType(String ticketType) {
        this.ticketType = ticketType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getReceiverTel() {
        return receiverTel;
    }

    public void setReceiverTel(String receiverTel) {
        this.receiverTel = receiverTel;
    }

    public String getReceiverAddress() {
        return receiverAddress;
    }

    public void setReceiverAddress(String receiverAddress) {
        this.receiverAddress = receiverAddress;
    }

    public String getPdfDownloadUrl() {
        return pdfDownloadUrl;
    }

    public void setPdfDownloadUrl(String pdfDownloadUrl) {
        this.pdfDownloadUrl = pdfDownloadUrl;
    }

    public String getOfdDownloadUrl() {
        return ofdDownloadUrl;
    }

    public void setOfdDownloadUrl(String ofdDownloadUrl) {
        this.ofdDownloadUrl = ofdDownloadUrl;
    }

    public String getXmlDownloadUrl() {
        return xmlDownloadUrl;
    }

    public void setXmlDownloadUrl(String xmlDownloadUrl) {
        this.xmlDownloadUrl = xmlDownloadUrl;
    }
}
