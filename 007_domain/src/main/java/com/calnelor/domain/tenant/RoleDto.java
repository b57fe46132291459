/*
 * Carries a role across the API: the fields inherited from TokenRole plus description, audit data,
 * status, tags, tenant and resource-set ids, resolved resource sets, custom resources and the role
 * it came from. Jackson views choose which fields a request or response carries: View covers the
 * basic fields, RoleView.RoleInfo adds tags, resource sets and resources, and SysRole adds the
 * tenant and resource-set id sets. Each setter repeats its field's view, so reading JSON under a
 * view accepts the same fields that writing under it emits. Identity is the inherited id, and
 * toString prints only a short summary.
 */
package com.calnelor.domain.tenant;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.domain.resource.ResourceDto;
import com.calnelor.domain.resource.ResourcesetDto;
import com.calnelor.domain.tenant.view.SysRole;
import com.calnelor.tenant.security.core.domain.IOperator;
import com.calnelor.tenant.security.core.domain.Tag;
import com.calnelor.tenant.security.core.domain.view.RoleView;
import com.calnelor.tenant.security.token.domain.TokenRole;

import io.tordenor.core.jackson.view.View;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Objects;
import java.util.Set;

import org.springframework.format.annotation.DateTimeFormat;

public class RoleDto extends TokenRole implements IOperator {

    @ApiModelProperty(value = "角色描述")
    @JsonView(View.class)
    protected String roleDesc;

    /**
     * The creator and updater fields carry no view. Whether they appear while a view is active
     * depends on Jackson's default view inclusion setting, not on this class.
     */
    @ApiModelProperty(value = "创建人id")
    protected String createrId;

    @ApiModelProperty(value = "创建人名称")
    protected String createrName;

    /**
     * JSON writes and reads the time as text in GMT+8, so an instant of 00:00 UTC comes out as
     * 08:00:00 on the same day. The Spring pattern applies when binding request parameters and
     * sets no zone of its own.
     */
    @ApiModelProperty(value = "创建时间")
    @JsonView(View.class)
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    protected Date createTime;

    @ApiModelProperty(value = "更新人id")
    protected String updaterId;

    @ApiModelProperty(value = "更新人名称")
    protected String updaterName;

    @ApiModelProperty(value = "更新时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    protected Date updateTime;

    /**
     * Swagger documents 1 as enabled and 0 as cancelled. The Integer is null when a request leaves
     * it out.
     */
    @ApiModelProperty(value = "启用状态", notes = "1:启用, 0:注销", example = "1")
    @JsonView(View.class)
    protected Integer status;

    @ApiModelProperty(value = "角色标签集合")
    @JsonView(RoleView.RoleInfo.class)
    protected Set<Tag> tags;

    /**
     * The id sets under SysRole sit beside the resolved resourcesets under RoleInfo. Nothing here
     * keeps the two in step, so a caller that fills one must also fill the other if both will be
     * read.
     */
    @ApiModelProperty(value = "租户集合")
    @JsonView(SysRole.class)
    protected Set<Long> tenantIds;

    @ApiModelProperty(value = "功能集id集合")
    @JsonView(SysRole.class)
    protected Set<Long> resourcesetIds;

    @ApiModelProperty(value = "功能集集合")
    @JsonView(RoleView.RoleInfo.class)
    protected Set<ResourcesetDto> resourcesets;

    @ApiModelProperty(value = "自定义功能集下资源码集合")
    @JsonView(RoleView.RoleInfo.class)
    protected Set<ResourceDto> resources;

    @ApiModelProperty(value = "来源角色id")
    @JsonView(View.class)
    protected Long fromRoleId;

    /**
     * Identity is the inherited id alone. Two roles with the same id but different tenants or
     * codes are equal. Two null ids compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RoleDto role = (RoleDto) o;
        return Objects.equals(id, role.id);
    }

    /**
     * Hashes only id, to match equals. Changing id on a role held in a HashSet or used as a map
     * key leaves it filed under its old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Leaves out description, audit, status, id sets and resource fields to keep log lines short.
     * id, tenantId, code and name are inherited fields.
     */
    @Override
    public String toString() {
        return "Role{" +
                "id=" + id +
                ", tenantId=" + tenantId +
                ", code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", tags=" + tags +
                '}';
    }

    @JsonView(View.class)
    public void setRoleDesc(String roleDesc) {
        this.roleDesc = roleDesc;
    }

    public void setCreaterId(String createrId) {
        this.createrId = createrId;
    }

    public void setCreaterName(String createrName) {
        this.createrName = createrName;
    }

    /**
     * Repeats the field's format on the setter, so a value read through it uses the same pattern
     * and zone as one written.
     */
    @JsonView(View.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setUpdaterId(String updaterId) {
        this.updaterId = updaterId;
    }

    public void setUpdaterName(String updaterName) {
        this.updaterName = updaterName;
    }

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @JsonView(View.class)
    public void setStatus(Integer status) {
        this.status = status;
    }

    @JsonView(RoleView.RoleInfo.class)
    public void setTags(Set<Tag> tags) {
        this.tags = tags;
    }

    /**
     * Collections are stored by reference, so later changes to the passed set show through this
     * object.
     */
    @JsonView(SysRole.class)
    public void setTenantIds(Set<Long> tenantIds) {
        this.tenantIds = tenantIds;
    }

    @JsonView(SysRole.class)
    public void setResourcesetIds(Set<Long> resourcesetIds) {
        this.resourcesetIds = resourcesetIds;
    }

    @JsonView(RoleView.RoleInfo.class)
    public void setResourcesets(Set<ResourcesetDto> resourcesets) {
        this.resourcesets = resourcesets;
    }

    @JsonView(RoleView.RoleInfo.class)
    public void setResources(Set<ResourceDto> resources) {
        this.resources = resources;
    }

    @JsonView(View.class)
    public void setFromRoleId(Long fromRoleId) {
        this.fromRoleId = fromRoleId;
    }

    public String getRoleDesc() {
        return roleDesc;
    }

    public String getCreaterId() {
        return createrId;
    }

    public String getCreaterName() {
        return createrName;
    }

    public Date getCreateTime() {
        return createTime;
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

    public Integer getStatus() {
        return status;
    }

    public Set<Tag> getTags() {
        return tags;
    }

    public Set<Long> getTenantIds() {
        return tenantIds;
    }

    public Set<Long> getResourcesetIds() {
        return resourcesetIds;
    }

    public Set<ResourcesetDto> getResourcesets() {
        return resourcesets;
    }

    public Set<ResourceDto> getResources() {
        return resources;
    }

    public Long getFromRoleId() {
        return fromRoleId;
    }



}
