/*
 * Carries one invite or unrelate operation between a company in the host tenant and a company in a
 * related tenant, together with who created and who audited it, for API input and output. Plain
 * setters and getters store each field as given; nothing here checks that operationType, status or
 * switches hold the documented codes. The switch bitmask is exposed both raw and through two
 * derived getters that recompute from it on every call. Identity for equals and hashCode rests on
 * id alone.
 */
package com.calnelor.domain.company;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.calnelor.tenant.security.core.domain.ICreater;

import io.tordenor.core.utils.enums.EnumMapUtils;
import io.tordenor.core.utils.enums.Value;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.format.annotation.DateTimeFormat;

@ApiModel("公司租户关联关系操作记录")
public class CompanyTenantRelOperationDto implements ICreater {
    /**
     * Codes for operationType, matching the 0 and 1 in its notes; comparing getOperationType() ==
     * OPERATION_TYPE_INVITE unboxes the Integer and throws NullPointerException when the type is
     * unset.
     */
    public static final int OPERATION_TYPE_INVITE = 0;
    public static final int OPERATION_TYPE_UNRELATE = 1;

    /**
     * Sole key for equals and hashCode; it stays null until assigned, and every record with a null
     * id counts as equal to every other one.
     */
    protected Long id;

    @ApiModelProperty("所属租户主体公司id")
    protected Long invitingCompanyId;

    @ApiModelProperty("所属租户主体公司名称")
    protected String invitingCompanyName;

    @ApiModelProperty("关联公司id")
    protected Long companyId;

    @ApiModelProperty("关联公司名称")
    protected String companyName;

    @ApiModelProperty("关联公司编码")
    protected String companyCode;

    @ApiModelProperty("关联公司税号")
    protected String taxNum;

    @ApiModelProperty("关联租户id")
    protected Long tenantId;

    @ApiModelProperty("关联租户名称")
    protected String tenantName;

    @ApiModelProperty("关联租户代码")
    protected String tenantCode;

    /**
     * The related* fields describe the other side of the relation and are set independently of
     * companyId and tenantId; no code in this class keeps the two sides consistent.
     */
    @ApiModelProperty("被关联租户id")
    protected Long relatedTenantId;

    @ApiModelProperty("被关联租户名称")
    protected String relatedTenantName;

    @ApiModelProperty("被关联租户代码")
    protected String relatedTenantCode;

    @ApiModelProperty("被关联公司id")
    protected Long relatedCompanyId;

    @ApiModelProperty("被关联公司税号")
    protected String relatedTaxNum;

    @ApiModelProperty("被关联公司名称")
    protected String relatedCompanyName;

    @ApiModelProperty("被关联公司编码")
    protected String relatedCompanyCode;
    /**
     * Bitmask combining the flags listed in the notes, 1, 2 and 4, so 3 sets the first two and 7
     * sets all three. Null is stored as is. The two derived getters below read this field on every
     * call, so they never go stale after setSwitches.
     */
    @ApiModelProperty(value = "开关组合", notes = "发票数据:1, 结算单:2, 税控终端&税控设备: 4")
    protected Integer switches;

    @ApiModelProperty("共享历史发票起始日期")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    protected Date invoiceStartDate;

    @ApiModelProperty("共享历史结算单起始日期")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    protected Date statementStartDate;

    /**
     * Holds OPERATION_TYPE_INVITE or OPERATION_TYPE_UNRELATE by convention, but any Integer,
     * including null, is accepted.
     */
    @ApiModelProperty(value = "操作类型",
            notes = "0:邀请关联, 1:取消关联")
    protected Integer operationType;

    /**
     * @see CompanyTenantRelOperationDto.Status
     * 0:待确认, 1:确认, 2:拒绝, 3:取消邀请
     */
    @ApiModelProperty(value = "审核状态",
            notes = "0:待确认, 1:确认, 2:拒绝, 3:取消邀请")
    protected Integer status;
    @ApiModelProperty("邀请备注")
    protected String inviteRemark;
    @ApiModelProperty("审核备注")
    protected String auditRemark;
    /**
     * Full timestamp pattern. It follows the same Spring and Jackson split as the start dates and
     * is rendered in GMT+8 in JSON.
     */
    @ApiModelProperty("创建时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    protected Date createTime;

    @ApiModelProperty("创建人id")
    protected String createrId;

    @ApiModelProperty("创建人名称")
    protected String createrName;

    @ApiModelProperty("创建人租户id")
    protected Long createrTenantId;

    @ApiModelProperty("创建人租户名称")
    protected String createrTenantName;

    /**
     * The auditor fields, auditTime and auditRemark all stay null until set; nothing in this class
     * ties them to the value of status.
     */
    @ApiModelProperty("审核人id")
    protected Long auditorId;

    @ApiModelProperty("审核人名称")
    protected String auditorName;

    @ApiModelProperty("审核时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    protected Date auditTime;

    @ApiModelProperty("审核人租户id")
    protected Long auditorTenantId;

    @ApiModelProperty("审核人租户名称")
    protected String auditorTenantName;

    /**
     * Host tenant fields are separate from tenantId and relatedTenantId and are filled only
     * through their own setters.
     */
    @ApiModelProperty("所属租户id")
    protected Long hostTenantId;
    @ApiModelProperty("所属租户名称")
    protected String hostTenantName;
    @ApiModelProperty("所属租户代码")
    protected String hostTenantCode;

    /**
     * Jackson serializes this as a switchesList property because it is a public getter. It has no
     * backing field or setter. The mask is handed to Switch.toValues fresh on each call, so the
     * list reflects the current switches.
     */
    @ApiModelProperty(value = "开关组合列表", notes = "发票数据:1, 结算单:2, 税控终端&税控设备: 4")
    public List<Integer> getSwitchesList() {
        return Switch.toValues(this.switches);
    }
    /**
     * The same mask, keyed by the Switch enum and built by EnumMapUtils.toEnumMap on every call.
     * Because switches is an immutable Integer, changing the returned map cannot change this
     * record.
     */
    @ApiModelProperty(value = "枚举化的开关组合Map")
    public Map<Switch, Boolean> getSwitchesMap() {
        return EnumMapUtils.toEnumMap(Switch.class, this.switches);
    }
    /**
     * Codes for the status field, with value() returning the stored int, so
     * Status.ACCEPTED.value() is 1. The codes are written out explicitly, so reordering or
     * inserting constants leaves existing codes unchanged. Nothing in this class converts status
     * to a Status; callers compare value() with getStatus().
     */
    public enum Status implements Value {
        INITED(0),
        ACCEPTED(1),
        REFUSED(2),
        CANCELED(3);
        private final int value;
        Status(int value) {
            this.value = value;
        }
        @Override
        public int value() {
            return this.value;
        }
    }

    /**
     * Equality by id alone: two records with different contents but the same id are equal, and two
     * records with null ids are also equal. The instanceof test lets subclass instances compare
     * equal to this type.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CompanyTenantRelOperationDto)) return false;
        CompanyTenantRelOperationDto that = (CompanyTenantRelOperationDto) o;
        return Objects.equals(id, that.id);
    }

    /**
     * Matches equals by hashing only id, so a null id hashes to 31. Changing id while the object
     * is a HashSet element or a HashMap key leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Setters store the argument unchanged, with no null or range checks.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setInvitingCompanyId(Long invitingCompanyId) {
        this.invitingCompanyId = invitingCompanyId;
    }

    public void setInvitingCompanyName(String invitingCompanyName) {
        this.invitingCompanyName = invitingCompanyName;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public void setTaxNum(String taxNum) {
        this.taxNum = taxNum;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public void setRelatedTenantId(Long relatedTenantId) {
        this.relatedTenantId = relatedTenantId;
    }

    public void setRelatedTenantName(String relatedTenantName) {
        this.relatedTenantName = relatedTenantName;
    }

    public void setRelatedTenantCode(String relatedTenantCode) {
        this.relatedTenantCode = relatedTenantCode;
    }

    public void setRelatedCompanyId(Long relatedCompanyId) {
        this.relatedCompanyId = relatedCompanyId;
    }

    public void setRelatedTaxNum(String relatedTaxNum) {
        this.relatedTaxNum = relatedTaxNum;
    }

    public void setRelatedCompanyName(String relatedCompanyName) {
        this.relatedCompanyName = relatedCompanyName;
    }

    public void setRelatedCompanyCode(String relatedCompanyCode) {
        this.relatedCompanyCode = relatedCompanyCode;
    }

    /**
     * Replacing the mask changes what getSwitchesList and getSwitchesMap return on their next
     * call.
     */
    public void setSwitches(Integer switches) {
        this.switches = switches;
    }

    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    public void setInvoiceStartDate(Date invoiceStartDate) {
        this.invoiceStartDate = invoiceStartDate;
    }

    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    public void setStatementStartDate(Date statementStartDate) {
        this.statementStartDate = statementStartDate;
    }

    public void setOperationType(Integer operationType) {
        this.operationType = operationType;
    }

    /**
     * Takes the raw code; passing Status.X.value() keeps it within the documented range of 0 to 3.
     */
    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setInviteRemark(String inviteRemark) {
        this.inviteRemark = inviteRemark;
    }

    public void setAuditRemark(String auditRemark) {
        this.auditRemark = auditRemark;
    }

    /**
     * Same as the date setters, but with the full timestamp pattern.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setCreaterId(String createrId) {
        this.createrId = createrId;
    }

    public void setCreaterName(String createrName) {
        this.createrName = createrName;
    }

    public void setCreaterTenantId(Long createrTenantId) {
        this.createrTenantId = createrTenantId;
    }

    public void setCreaterTenantName(String createrTenantName) {
        this.createrTenantName = createrTenantName;
    }

    public void setAuditorId(Long auditorId) {
        this.auditorId = auditorId;
    }

    public void setAuditorName(String auditorName) {
        this.auditorName = auditorName;
    }

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    public void setAuditTime(Date auditTime) {
        this.auditTime = auditTime;
    }

    public void setAuditorTenantId(Long auditorTenantId) {
        this.auditorTenantId = auditorTenantId;
    }

    public void setAuditorTenantName(String auditorTenantName) {
        this.auditorTenantName = auditorTenantName;
    }

    public void setHostTenantId(Long hostTenantId) {
        this.hostTenantId = hostTenantId;
    }

    public void setHostTenantName(String hostTenantName) {
        this.hostTenantName = hostTenantName;
    }

    public void setHostTenantCode(String hostTenantCode) {
        this.hostTenantCode = hostTenantCode;
    }

    /**
     * Getters return the stored reference; the Date fields are mutable, so changing a returned
     * Date changes this record.
     */
    public Long getId() {
        return id;
    }

    public Long getInvitingCompanyId() {
        return invitingCompanyId;
    }

    public String getInvitingCompanyName() {
        return invitingCompanyName;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public String getTaxNum() {
        return taxNum;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public Long getRelatedTenantId() {
        return relatedTenantId;
    }

    public String getRelatedTenantName() {
        return relatedTenantName;
    }

    public String getRelatedTenantCode() {
        return relatedTenantCode;
    }

    public Long getRelatedCompanyId() {
        return relatedCompanyId;
    }

    public String getRelatedTaxNum() {
        return relatedTaxNum;
    }

    public String getRelatedCompanyName() {
        return relatedCompanyName;
    }

    public String getRelatedCompanyCode() {
        return relatedCompanyCode;
    }

    /**
     * May be null, and that null is what the derived switch getters receive.
     */
    public Integer getSwitches() {
        return switches;
    }

    public Date getInvoiceStartDate() {
        return invoiceStartDate;
    }

    public Date getStatementStartDate() {
        return statementStartDate;
    }

    public Integer getOperationType() {
        return operationType;
    }

    public Integer getStatus() {
        return status;
    }

    public String getInviteRemark() {
        return inviteRemark;
    }

    public String getAuditRemark() {
        return auditRemark;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getCreaterId() {
        return createrId;
    }

    public String getCreaterName() {
        return createrName;
    }

    public Long getCreaterTenantId() {
        return createrTenantId;
    }

    public String getCreaterTenantName() {
        return createrTenantName;
    }

    public Long getAuditorId() {
        return auditorId;
    }

    public String getAuditorName() {
        return auditorName;
    }

    public Date getAuditTime() {
        return auditTime;
    }

    public Long getAuditorTenantId() {
        return auditorTenantId;
    }

    public String getAuditorTenantName() {
        return auditorTenantName;
    }

    public Long getHostTenantId() {
        return hostTenantId;
    }

    public String getHostTenantName() {
        return hostTenantName;
    }

    public String getHostTenantCode() {
        return hostTenantCode;
    }

    /**
     * Reads through the getters, so a subclass that overrides a getter changes this output. Nulls
     * print as "null", and names, remarks and tax numbers appear verbatim. The derived
     * switchesList and switchesMap are not included.
     */
    @Override
    public String toString() {
        return "CompanyTenantRelOperationDto(id=" + this.getId() + ", invitingCompanyId=" + this.getInvitingCompanyId() + ", invitingCompanyName=" + this.getInvitingCompanyName() + ", companyId=" + this.getCompanyId() + ", companyName=" + this.getCompanyName() + ", companyCode=" + this.getCompanyCode() + ", taxNum=" + this.getTaxNum() + ", tenantId=" + this.getTenantId() + ", tenantName=" + this.getTenantName() + ", tenantCode=" + this.getTenantCode() + ", relatedTenantId=" + this.getRelatedTenantId() + ", relatedTenantName=" + this.getRelatedTenantName() + ", relatedTenantCode=" + this.getRelatedTenantCode() + ", relatedCompanyId=" + this.getRelatedCompanyId() + ", relatedTaxNum=" + this.getRelatedTaxNum() + ", relatedCompanyName=" + this.getRelatedCompanyName() + ", relatedCompanyCode=" + this.getRelatedCompanyCode() + ", switches=" + this.getSwitches() + ", invoiceStartDate=" + this.getInvoiceStartDate() + ", statementStartDate=" + this.getStatementStartDate() + ", operationType=" + this.getOperationType() + ", status=" + this.getStatus() + ", inviteRemark=" + this.getInviteRemark() + ", auditRemark=" + this.getAuditRemark() + ", createTime=" + this.getCreateTime() + ", createrId=" + this.getCreaterId() + ", createrName=" + this.getCreaterName() + ", createrTenantId=" + this.getCreaterTenantId() + ", createrTenantName=" + this.getCreaterTenantName() + ", auditorId=" + this.getAuditorId() + ", auditorName=" + this.getAuditorName() + ", auditTime=" + this.getAuditTime() + ", auditorTenantId=" + this.getAuditorTenantId() + ", auditorTenantName=" + this.getAuditorTenantName() + ", hostTenantId=" + this.getHostTenantId() + ", hostTenantName=" + this.getHostTenantName() + ", hostTenantCode=" + this.getHostTenantCode() + ")";
    }
}
