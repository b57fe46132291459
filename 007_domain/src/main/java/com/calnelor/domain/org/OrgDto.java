/*
 * Holds one organisation record for API requests and responses. It extends the tenant-security Org
 * base with a description, business type, tenant and parent names, status and audit fields,
 * timestamps, counts, company numbers, extensions and lists of related organisations. Jackson
 * views choose which properties are written or read, and the Long ids inherited from the base are
 * written as JSON strings. The self-referencing type parameter O lets subclasses hold parent,
 * ancestor and descendant lists of their own type. Equality and hashing use a positive id when
 * there is one, and otherwise the tenant id and org code.
 */
package com.calnelor.domain.org;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.calnelor.domain.company.Switch;
import com.calnelor.tenant.security.core.domain.IOperator;
import com.calnelor.tenant.security.core.domain.Org;

import io.tordenor.core.jackson.view.View;
import io.tordenor.core.utils.enums.EnumMapUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 组织表
 */
@io.swagger.annotations.ApiModel(value = "组织")
public class OrgDto<O extends OrgDto<O>> extends Org<O> implements IOperator {

    /**
     * 组织描述
     */
    @JsonView(View.class)
    @io.swagger.annotations.ApiModelProperty(value = "组织描述")
    protected String orgDesc;
    /**
     * 组织业务类型
     */
    @JsonView(View.class)
    @io.swagger.annotations.ApiModelProperty(value = "组织业务类型")
    protected String orgBizType;

    /**
     * 租户名称
     */
    @JsonView(View.List.class)
    @io.swagger.annotations.ApiModelProperty(value = "租户名称")
    protected String tenantName;
    /**
     * 租户code
     */
    @JsonView(View.List.class)
    @io.swagger.annotations.ApiModelProperty(value = "租户code")
    protected String tenantCode;
    /**
     * 父级组织名称
     */
    @io.swagger.annotations.ApiModelProperty(value = "上级组织名称")
    @JsonView(View.class)
    protected String parentName;

    /**
     * 关联租户开关组合
     *
     * @see Switch
     */
    @io.swagger.annotations.ApiModelProperty(value = "关联租户开关组合")
    @JsonView(View.class)
    protected Integer relatedSwitches;
    /**
     * status
     * 启用状态
     * 示例 1
     * 备注 1:启用, 0:注销
     */
    @io.swagger.annotations.ApiModelProperty(value = "启用状态", example = "1", notes = "1:启用, 0:注销")
    @JsonView(View.class)
    protected Integer status;
    /**
     * audit_status
     * 公司审核状态
     * 备注 0:待审核，1:审核通过, 2:审核失败
     */
    @io.swagger.annotations.ApiModelProperty(value = "公司审核状态", notes = "0:待审核，1:审核通过, 2:审核失败")
    @JsonView(View.class)
    protected Integer auditStatus;

    /**
     * enabledTime
     * 状态启用时间
     */
    @io.swagger.annotations.ApiModelProperty("状态启用时间")
    @JsonView(View.class)
    @org.springframework.format.annotation.DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @com.fasterxml.jackson.annotation.JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    protected Date enabledTime;
    /**
     * disabledTime
     * 状态注销时间
     */
    @io.swagger.annotations.ApiModelProperty(value = "状态注销时间")
    @JsonView(View.class)
    @org.springframework.format.annotation.DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @com.fasterxml.jackson.annotation.JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    protected Date disabledTime;
    /**
     * createTime
     * 创建时间
     */
    @JsonView(View.class)
    @io.swagger.annotations.ApiModelProperty(value = "创建时间")
    @org.springframework.format.annotation.DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @com.fasterxml.jackson.annotation.JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    protected Date createTime;
    /**
     * createrId
     * 创建人id
     */
    @io.swagger.annotations.ApiModelProperty(value = "创建人id")
    protected String createrId;
    /**
     * createrName
     * 创建人名称
     */
    @io.swagger.annotations.ApiModelProperty(value = "创建人名称")
    protected String createrName;
    /**
     * updaterId
     * 更新人id
     */
    @io.swagger.annotations.ApiModelProperty(value = "更新人id")
    protected String updaterId;
    /**
     * updaterName
     * 更新人名称
     */
    @io.swagger.annotations.ApiModelProperty(value = "更新人名称")
    protected String updaterName;
    /**
     * updateTime
     * 更新时间
     */
    @JsonView(View.class)
    @io.swagger.annotations.ApiModelProperty(value = "更新时间")
    @org.springframework.format.annotation.DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @com.fasterxml.jackson.annotation.JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    protected Date updateTime;
    /**
     * Set only through its setter; nothing in this class counts users to produce it.
     */
    @io.swagger.annotations.ApiModelProperty("归属用户数量")
    @JsonView(View.class)
    protected Long userCount;
    @io.swagger.annotations.ApiModelProperty("子节点数量")
    @JsonView(View.class)
    protected Long childrenCount;
    @io.swagger.annotations.ApiModelProperty("用户绑定勾选状态")
    @JsonView(View.class)
    protected Boolean userBound;
    /**
     * NON_EMPTY leaves the property out of the JSON when the set is null or empty, so an
     * organisation with no company numbers writes no key at all.
     */
    @io.swagger.annotations.ApiModelProperty(value = "公司代码集合")
    @com.fasterxml.jackson.annotation.JsonInclude(com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY)
    @JsonView(View.class)
    protected Set<String> companyNos;

    /**
     * Omitted from output under the same NON_EMPTY rule as companyNos.
     */
    @com.fasterxml.jackson.annotation.JsonInclude(com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY)
    @JsonView(View.class)
    @io.swagger.annotations.ApiModelProperty(value = "组织扩展信息")
    protected Set<OrgExtensionDto> extensions;
    /**
     * Typed as O so a subclass gets lists of its own type back from the getter. Each of the three
     * related-organisation lists is dropped from the JSON when it is null or empty.
     */
    @JsonView(View.class)
    @com.fasterxml.jackson.annotation.JsonInclude(com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY)
    @io.swagger.annotations.ApiModelProperty(value = "父级组织集合")
    protected List<O> parentOrgs;
    @JsonView(View.class)
    @com.fasterxml.jackson.annotation.JsonInclude(com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY)
    @io.swagger.annotations.ApiModelProperty(value = "后辈集合")
    protected List<O> descendants;
    @JsonView(View.class)
    @com.fasterxml.jackson.annotation.JsonInclude(com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY)
    @io.swagger.annotations.ApiModelProperty(value = "祖辈集合")
    protected List<O> ancestors;

    /**
     * Casts the inherited id to Long. A null id passes through, but a non-Long value throws
     * ClassCastException. ToStringSerializer writes a value such as 5 as "5", which keeps 64-bit
     * ids exact for clients that store numbers as doubles.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    public Long getOrgId() {
        return (Long) super.id;
    }


    /**
     * Exposes the inherited tenantId and writes it as a string, just as getOrgId does.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    public Long getTenantId() {
        return tenantId;
    }

    @JsonSerialize(using = ToStringSerializer.class)
    public Long getCompanyId() {
        return companyId;
    }

    /**
     * Overrides the base getter only to apply the same Long cast and string serialization that
     * getOrgId uses.
     */
    @Override
    @JsonSerialize(using = ToStringSerializer.class)
    public Long getParentId() {
        return (Long) parentId;
    }

    /**
     * Re-exposes inherited company fields with View.List so that they take part in the list view.
     */
    @JsonView(View.List.class)
    public String getTaxNum() {
        return super.taxNum;
    }

    @JsonView(View.List.class)
    public String getCompanyName() {
        return super.companyName;
    }

    @io.swagger.annotations.ApiModelProperty(value = "公司code")
    @JsonView(View.List.class)
    public String getCompanyCode() {
        return super.companyCode;
    }

    /**
     * Gives clients a Switch-keyed form of the relatedSwitches integer next to the raw value,
     * which getRelatedSwitches still returns.
     */
    @io.swagger.annotations.ApiModelProperty(value = "枚举化的关联租户开关组合Map")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonView(View.List.class)
    public Map<Switch, Boolean> getRelatedSwitchesMap() {
        // A null combination yields an empty map instead of reaching toEnumMap. NON_EMPTY then
        // removes the property from the output entirely.
        if (relatedSwitches == null) {
            return Collections.emptyMap();
        }
        return EnumMapUtils.toEnumMap(Switch.class, relatedSwitches);
    }

    /**
     * Two organisations match on id when either has a positive id, otherwise on the pair of
     * tenantId and orgCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrgDto)) {
            return false;
        }
        // The raw cast accepts any OrgDto subclass whatever its O, so instances of two different
        // subclasses can compare equal.
        OrgDto that = (OrgDto) o;
        // When either side has a positive id, only the ids are compared, matching hashCode.
        // Otherwise the pair of tenant id and org code is compared. For example, id 5 vs id 7
        // with the same tenantId 1 and orgCode "A" counts as different.
        boolean thisSaved = super.id != null && (Long) super.id > 0L;
        boolean thatSaved = that.id != null && (Long) that.id > 0L;
        if (thisSaved || thatSaved) {
            return Objects.equals(super.id, that.id);
        }
        // Reached only when neither id is positive. For example, id 0 and id null with tenantId 1
        // and orgCode "A" are equal. Two instances whose tenantId and orgCode are both null are
        // also equal, because Objects.equals(null, null) is true.
        return Objects.equals(super.tenantId, that.tenantId) && Objects.equals(super.orgCode, that.orgCode);
    }

    /**
     * Uses the same split as equals, so equal objects hash alike. The hash moves from the
     * tenant/code pair to the id once a positive id is set, so an instance put in a HashSet before
     * its id is assigned is then looked up under a different hash.
     */
    @Override
    public int hashCode() {
        if (super.id != null && (Long) super.id > 0L) {
            return Objects.hash(super.id);
        } else {
            return Objects.hash(super.tenantId, super.orgCode);
        }
    }

    /**
     * Jackson instantiates the class through this no-argument constructor before it calls the
     * setters.
     */
    public OrgDto() {
    }

    /**
     * Fills only id and name and leaves the rest null. With a positive orgId, equality then
     * depends on the id alone.
     */
    public OrgDto(Long orgId, String orgName) {
        super.id = orgId;
        super.orgName = orgName;
    }

    /**
     * The JsonView on each setter limits which JSON properties are accepted when a reader has a
     * view active.
     */
    @JsonView(View.class)
    public void setOrgDesc(String orgDesc) {
        this.orgDesc = orgDesc;
    }

    @JsonView(View.class)
    public void setOrgBizType(String orgBizType) {
        this.orgBizType = orgBizType;
    }

    /**
     * Tenant name and code are readable only under View.List, matching their field annotations.
     */
    @JsonView(View.List.class)
    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    @JsonView(View.List.class)
    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    @JsonView(View.class)
    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    @JsonView(View.class)
    public void setRelatedSwitches(Integer relatedSwitches) {
        this.relatedSwitches = relatedSwitches;
    }

    @JsonView(View.class)
    public void setStatus(Integer status) {
        this.status = status;
    }

    @JsonView(View.class)
    public void setAuditStatus(Integer auditStatus) {
        this.auditStatus = auditStatus;
    }

    /**
     * Input text in the form yyyy-MM-dd HH:mm:ss is read as GMT+8 wall-clock time, so the stored
     * Date falls eight hours earlier in UTC. The disabled, create and update time setters follow
     * the same rule.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @JsonView(View.class)
    public void setEnabledTime(Date enabledTime) {
        this.enabledTime = enabledTime;
    }

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @JsonView(View.class)
    public void setDisabledTime(Date disabledTime) {
        this.disabledTime = disabledTime;
    }

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @JsonView(View.class)
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * The creator and updater setters carry no JsonView, like their fields, so they are not
     * limited to a view.
     */
    public void setCreaterId(String createrId) {
        this.createrId = createrId;
    }

    public void setCreaterName(String createrName) {
        this.createrName = createrName;
    }

    public void setUpdaterId(String updaterId) {
        this.updaterId = updaterId;
    }

    public void setUpdaterName(String updaterName) {
        this.updaterName = updaterName;
    }

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @JsonView(View.class)
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * The count fields take whatever the caller supplies; no check ensures that they agree with
     * the lists.
     */
    @JsonView(View.class)
    public void setUserCount(Long userCount) {
        this.userCount = userCount;
    }

    @JsonView(View.class)
    public void setChildrenCount(Long childrenCount) {
        this.childrenCount = childrenCount;
    }

    @JsonView(View.class)
    public void setUserBound(Boolean userBound) {
        this.userBound = userBound;
    }

    /**
     * Stores the caller's set by reference, so later changes to that set show through this object.
     */
    @JsonView(View.class)
    public void setCompanyNos(Set<String> companyNos) {
        this.companyNos = companyNos;
    }

    @JsonView(View.class)
    public void setExtensions(Set<OrgExtensionDto> extensions) {
        this.extensions = extensions;
    }

    /**
     * Keeps the list reference as given; parent, descendant and ancestor lists are independent and
     * none is derived from another.
     */
    @JsonView(View.class)
    public void setParentOrgs(List<O> parentOrgs) {
        this.parentOrgs = parentOrgs;
    }

    @JsonView(View.class)
    public void setDescendants(List<O> descendants) {
        this.descendants = descendants;
    }

    @JsonView(View.class)
    public void setAncestors(List<O> ancestors) {
        this.ancestors = ancestors;
    }

    /**
     * The getters carry no annotations of their own. Jackson merges the field's JsonView,
     * JsonFormat and JsonInclude into the same property.
     */
    public String getOrgDesc() {
        return orgDesc;
    }

    public String getOrgBizType() {
        return orgBizType;
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getParentName() {
        return parentName;
    }

    /**
     * Returns the raw integer that getRelatedSwitchesMap expands; a null here gives that map as
     * empty.
     */
    public Integer getRelatedSwitches() {
        return relatedSwitches;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getAuditStatus() {
        return auditStatus;
    }

    /**
     * The output is formatted by the field's JsonFormat, so the instant is printed as GMT+8
     * wall-clock text.
     */
    public Date getEnabledTime() {
        return enabledTime;
    }

    public Date getDisabledTime() {
        return disabledTime;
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

    public String getUpdaterId() {
        return updaterId;
    }

    public String getUpdaterName() {
        return updaterName;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public Long getUserCount() {
        return userCount;
    }

    public Long getChildrenCount() {
        return childrenCount;
    }

    public Boolean getUserBound() {
        return userBound;
    }

    /**
     * Returns the live set, or null when none was set; NON_EMPTY hides both null and empty.
     */
    public Set<String> getCompanyNos() {
        return companyNos;
    }

    public Set<OrgExtensionDto> getExtensions() {
        return extensions;
    }

    public List<O> getParentOrgs() {
        return parentOrgs;
    }

    public List<O> getDescendants() {
        return descendants;
    }

    /**
     * Returns whatever list was set, possibly null, with no ordering imposed by this class.
     */
    public List<O> getAncestors() {
        return ancestors;
    }
}
