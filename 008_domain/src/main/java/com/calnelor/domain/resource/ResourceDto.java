/*
 * Describes one resource code of an application: its parent link, platform, type, enabled status
 * and service-package flag, plus the creator and updater audit data required by IOperator.
 * Equality compares resourceIds when both sides have one and otherwise falls back to the pair of
 * appId and resourceCode, which is why hashCode returns a constant. The nested Fields class holds
 * each property name as a string constant.
 */
package com.calnelor.domain.resource;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.tenant.security.core.domain.IOperator;

import io.tordenor.core.jackson.view.View;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Objects;

import org.springframework.format.annotation.DateTimeFormat;

@ApiModel(value = "资源码")
public class ResourceDto implements IOperator {

    /**
     * Every property here is tagged with the View class itself, so Jackson includes it whenever
     * the active view is View or any subtype of it.
     */
    @ApiModelProperty(value = "资源码id")
    @JsonView(View.class)
    protected Long resourceId;
    @ApiModelProperty(value = "appid")
    @JsonView(View.class)
    protected Long appId;
    @ApiModelProperty(value = "appName")
    @JsonView(View.class)
    protected String appName;
    @ApiModelProperty(value = "资源码")
    @JsonView(View.class)
    protected String resourceCode;
    @ApiModelProperty(value = "资源码名称")
    @JsonView(View.class)
    protected String resourceName;
    @ApiModelProperty(value = "所属平台")
    @JsonView(View.class)
    protected Integer resourcePlatform;
    @ApiModelProperty(value = "资源码类型")
    @JsonView(View.class)
    protected Integer resourceType;
    @ApiModelProperty(value = "上级资源码id")
    @JsonView(View.class)
    protected Long parentId;
    @ApiModelProperty(value = "上级资源码名称")
    @JsonView(View.class)
    protected String parentName;
    /**
     * Per the annotation notes, 1 means enabled and 0 means deregistered; the class itself does
     * not check the value.
     */
    @ApiModelProperty(value = "启用状态", notes = "1:启用, 0:注销")
    @JsonView(View.class)
    protected Integer status;
    /**
     * This is a Boolean wrapper, so null stays distinct from false when the flag was never
     * supplied.
     */
    @ApiModelProperty(value = "是否属于公司服务包", notes = "1:是, 0:否")
    @JsonView(View.class)
    protected Boolean isServicePackage;

    @JsonView(View.class)
    @ApiModelProperty("创建人id")
    protected String createrId;
    @JsonView(View.class)
    @ApiModelProperty("创建人名称")
    protected String createrName;
    /**
     * Request binding and JSON output use the same pattern, and JSON text is rendered in GMT+8;
     * updateTime below is handled the same way.
     */
    @ApiModelProperty("创建时间")
    @JsonView(View.class)
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    protected Date createTime;
    @JsonView(View.class)
    @ApiModelProperty("更新人id")
    protected String updaterId;
    @JsonView(View.class)
    @ApiModelProperty("更新人名称")
    protected String updaterName;
    @JsonView(View.class)
    @ApiModelProperty("更新时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    protected Date updateTime;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so a subclass instance can compare equal to a ResourceDto, unlike the
        // getClass check in AppDto.
        if (!(o instanceof ResourceDto)) return false;
        ResourceDto that = (ResourceDto) o;
        // The id branch applies only when both ids are set. For example, ids 5 and 6 give false
        // even if appId and resourceCode match, while ids 5 and 5 give true whatever the other
        // fields hold.
        if(resourceId != null && that.resourceId != null) {
            return Objects.equals(resourceId, that.resourceId);
        }
        // Reached when either id is null. For example, resourceId null, appId 1 and code "x"
        // equals resourceId 5, appId 1 and code "x". Two instances with null appId and null code
        // on both sides are also equal.
        return Objects.equals(appId, that.appId) && Objects.equals(resourceCode, that.resourceCode);
    }

    /**
     * Returns one value for every instance, because equals can match by id or by appId plus
     * resourceCode across instances. Any change here must stay aligned with the branches in equals.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    @JsonView(value = View.class)
    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }
    @JsonView(value = View.class)
    public void setAppId(Long appId) {
        this.appId = appId;
    }
    @JsonView(value = View.class)
    public void setAppName(String appName) {
        this.appName = appName;
    }
    @JsonView(value = View.class)
    public void setResourceCode(String resourceCode) {
        this.resourceCode = resourceCode;
    }
    @JsonView(value = View.class)
    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }
    @JsonView(value = View.class)
    public void setResourcePlatform(Integer resourcePlatform) {
        this.resourcePlatform = resourcePlatform;
    }
    @JsonView(value = View.class)
    public void setResourceType(Integer resourceType) {
        this.resourceType = resourceType;
    }
    @JsonView(value = View.class)
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }
    @JsonView(value = View.class)
    public void setParentName(String parentName) {
        this.parentName = parentName;
    }
    @JsonView(value = View.class)
    public void setStatus(Integer status) {
        this.status = status;
    }
    /**
     * Named setIsServicePackage to pair with getIsServicePackage, so bean tools see a property
     * named isServicePackage, matching the Fields constant.
     */
    @JsonView(value = View.class)
    public void setIsServicePackage(Boolean servicePackage) {
        isServicePackage = servicePackage;
    }
    /**
     * The creator and updater setters and getters implement IOperator, so code holding only that
     * interface can fill and read the audit fields.
     */
    @JsonView(View.class)
    @Override
    public void setCreaterId(String createrId) {
        this.createrId = createrId;
    }
    @JsonView(View.class)
    @Override
    public void setCreaterName(String createrName) {
        this.createrName = createrName;
    }
    /**
     * Repeats the field's JSON format so that deserializing createTime parses the same pattern and
     * zone; setUpdateTime below does the same.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @JsonView(value = View.class)
    @Override
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
    @JsonView(View.class)
    @Override
    public void setUpdaterId(String updaterId) {
        this.updaterId = updaterId;
    }
    @JsonView(View.class)
    @Override
    public void setUpdaterName(String updaterName) {
        this.updaterName = updaterName;
    }
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @JsonView(value = View.class)
    @Override
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Long getResourceId() {
        return resourceId;
    }
    public Long getAppId() {
        return appId;
    }
    public String getAppName() {
        return appName;
    }
    public String getResourceCode() {
        return resourceCode;
    }
    public String getResourceName() {
        return resourceName;
    }
    public Integer getResourcePlatform() {
        return resourcePlatform;
    }
    public Integer getResourceType() {
        return resourceType;
    }
    public Long getParentId() {
        return parentId;
    }
    public String getParentName() {
        return parentName;
    }
    public Integer getStatus() {
        return status;
    }
    public Boolean getIsServicePackage() {
        return isServicePackage;
    }
    @Override
    public String getCreaterId() {
        return createrId;
    }
    @Override
    public String getCreaterName() {
        return createrName;
    }
    @Override
    public Date getCreateTime() {
        return createTime;
    }
    @Override
    public String getUpdaterId() {
        return updaterId;
    }
    @Override
    public String getUpdaterName() {
        return updaterName;
    }
    @Override
    public Date getUpdateTime() {
        return updateTime;
    }

    /**
     * Each constant's value equals the name of the property it stands for, so renaming a field
     * without changing its constant leaves the two out of step. The private constructor prevents
     * instances.
     */
    public static final class Fields {
        public static final String resourceId = "resourceId";
        public static final String appId = "appId";
        public static final String appName = "appName";
        public static final String resourceCode = "resourceCode";
        public static final String resourceName = "resourceName";
        public static final String resourcePlatform = "resourcePlatform";
        public static final String resourceType = "resourceType";
        public static final String parentId = "parentId";
        public static final String parentName = "parentName";
        public static final String status = "status";
        public static final String isServicePackage = "isServicePackage";

        public static final String createrId = "createrId";
        public static final String createrName = "createrName";
        public static final String createTime = "createTime";
        public static final String updaterId = "updaterId";
        public static final String updaterName = "updaterName";
        public static final String updateTime = "updateTime";

        private Fields() { }
    }

}
