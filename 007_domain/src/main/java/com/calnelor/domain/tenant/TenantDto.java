/*
 * Carries a tenant between the API and its callers: id, name, code, description, settlement
 * origin, operation reason, logo, status, audit data, a company count, extension records and the
 * tenant's manager. Every field except the creator and updater ids and names is marked with the
 * base Jackson view, so output written under that view drops those four. The nested extension and
 * manager objects are written inside the same view. Identity is tenantId, so collections of
 * tenants treat records that share one id as a single tenant.
 */
package com.calnelor.domain.tenant;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.tenant.security.core.domain.IOperator;

import io.tordenor.core.jackson.view.View;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.springframework.format.annotation.DateTimeFormat;

@ApiModel("租户")
public class TenantDto implements IOperator {

    /**
     * tenantId is the whole identity. Changing it on an instance held in a HashSet or used as a
     * map key leaves it filed under its old hash.
     */
    @JsonView(View.class)
    @ApiModelProperty("租户id")
    protected Long tenantId;

    @JsonView(View.class)
    @ApiModelProperty("租户名称")
    protected String tenantName;

    @JsonView(View.class)
    @ApiModelProperty("租户代码")
    protected String tenantCode;

    @JsonView(View.class)
    @ApiModelProperty("租户描述")
    protected String tenantDesc;

    @JsonView(View.class)
    @ApiModelProperty("入驻来源")
    protected String settledOrigin;

    /**
     * operateReason has no Swagger description but is still in the base view. It is written to
     * responses and read from requests like the documented fields.
     */
    @JsonView(View.class)
    protected String operateReason;

    @ApiModelProperty(value = "租户图标")
    @JsonView(View.class)
    protected String tenantLogo;

    /**
     * Swagger documents 1 as enabled and 0 as disabled.
     */
    @JsonView(View.class)
    @ApiModelProperty(value = "状态", notes = "1：启用 0：禁用")
    protected Integer status;

    /**
     * Times are written and read as text in GMT+8, so an instant of 16:00 UTC becomes 00:00:00 on
     * the next day. The Spring pattern covers request parameter binding and sets no zone.
     */
    @JsonView(View.class)
    @ApiModelProperty(value = "创建时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    protected Date createTime;

    /**
     * The creator and updater ids and names have no view. Whether Jackson includes them while a
     * view is active follows its default view inclusion setting.
     */
    @ApiModelProperty(value = "创建人id")
    protected String createrId;

    @ApiModelProperty(value = "创建人名称")
    protected String createrName;

    @ApiModelProperty(value = "更新人id")
    protected String updaterId;

    @ApiModelProperty(value = "更新人名称")
    protected String updaterName;

    @JsonView(View.class)
    @ApiModelProperty("更新时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    protected Date updateTime;

    /**
     * companyCount is a plain stored value. This class does not derive it from anything, so
     * whoever builds the object must set it.
     */
    @JsonView(View.class)
    protected Integer companyCount;

    /**
     * A List keeps order and duplicates, so two extension records with equal content both survive.
     */
    @JsonView(View.class)
    @ApiModelProperty("租户扩展")
    protected List<TenantExtensionDto> extensions;

    @JsonView(View.class)
    @ApiModelProperty(value = "租户管理员")
    protected TenantManagerDto tenantManager;

    /**
     * Identity is tenantId only. instanceof, unlike getClass in the role and tree node classes,
     * lets a subclass compare equal to a TenantDto. Two null tenantIds compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof TenantDto)) {
            return false;
        } else {
            TenantDto that = (TenantDto) o;
            return Objects.equals(this.tenantId, that.tenantId);

        }
    }

    /**
     * Hashing only tenantId keeps hashCode consistent with equals. Two tenants with id 5 and
     * different names collapse into one entry in a HashSet.
     */
    @Override
    public int hashCode() {
        return Objects.hash(tenantId);
    }


    @JsonView(View.class)
    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    @JsonView(View.class)
    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    @JsonView(View.class)
    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    @JsonView(View.class)
    public void setTenantDesc(String tenantDesc) {
        this.tenantDesc = tenantDesc;
    }

    @JsonView(View.class)
    public void setSettledOrigin(String settledOrigin) {
        this.settledOrigin = settledOrigin;
    }

    @JsonView(View.class)
    public void setOperateReason(String operateReason) {
        this.operateReason = operateReason;
    }

    @JsonView(View.class)
    public void setTenantLogo(String tenantLogo) {
        this.tenantLogo = tenantLogo;
    }

    @JsonView(View.class)
    public void setStatus(Integer status) {
        this.status = status;
    }

    @JsonView(View.class)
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

    public void setUpdaterId(String updaterId) {
        this.updaterId = updaterId;
    }

    public void setUpdaterName(String updaterName) {
        this.updaterName = updaterName;
    }

    @JsonView(View.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @JsonView(View.class)
    public void setCompanyCount(Integer companyCount) {
        this.companyCount = companyCount;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through this object.
     */
    @JsonView(View.class)
    public void setExtensions(List<TenantExtensionDto> extensions) {
        this.extensions = extensions;
    }

    @JsonView(View.class)
    public void setTenantManager(TenantManagerDto tenantManager) {
        this.tenantManager = tenantManager;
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

    public String getTenantDesc() {
        return tenantDesc;
    }

    public String getSettledOrigin() {
        return settledOrigin;
    }

    public String getOperateReason() {
        return operateReason;
    }

    public String getTenantLogo() {
        return tenantLogo;
    }

    public Integer getStatus() {
        return status;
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

    public Integer getCompanyCount() {
        return companyCount;
    }

    public List<TenantExtensionDto> getExtensions() {
        return extensions;
    }

    public TenantManagerDto getTenantManager() {
        return tenantManager;
    }
}
