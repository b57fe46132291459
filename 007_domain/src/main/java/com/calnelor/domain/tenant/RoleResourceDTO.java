/*
 * Describes one grant line for a role. The line is either a single resource code or a resource
 * set, and both kinds share one item code and name, along with a service package, a status and
 * markers for custom sets. It is a plain Serializable holder with no equality of its own, so two
 * instances with identical fields stay distinct in sets and maps.
 */
package com.calnelor.domain.tenant;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class RoleResourceDTO implements Serializable {
    @ApiModelProperty(value = "服务包ID")
    protected Long servicePackageId;
    /**
     * key is a separate string from the numeric ids. Nothing here derives it from type, resourceId
     * or resourceSetId, so callers must fill it themselves.
     */
    @ApiModelProperty(value = "KEY")
    private String key;

    /**
     * type is meant to say which of resourceId and resourceSetId the line refers to. The code puts
     * no check on their pairing, so both may be set or both null.
     */
    @ApiModelProperty(value = "资源类型")
    private String type;

    @ApiModelProperty(value = "资源码ID")
    private Long resourceId;

    @ApiModelProperty(value = "功能集ID")
    private Long resourceSetId;

    /**
     * itemCode and itemName hold either the resource's values or the set's, following the
     * documented labels.
     */
    @ApiModelProperty(value = "资源码|功能集Code")
    private String itemCode;

    @ApiModelProperty(value = "资源名称|功能集名称")
    private String itemName;

    /**
     * Swagger documents 1 as enabled and 0 as disabled.
     */
    @ApiModelProperty(value = "状态，1启用，0停用")
    private Integer status;

    @ApiModelProperty(value = "自定义功能集的角色Id")
    private Long roleId;

    /**
     * definedStatus is documented as 1 for a custom resource set and 0 otherwise, and roleId as
     * the role that owns such a custom set.
     */
    @ApiModelProperty(value = "自定义功能集的角色Id", notes = "1 表示为自定义功能集，0表示为 非自定义功能集")
    private Long definedStatus;

    public void setServicePackageId(Long servicePackageId) {
        this.servicePackageId = servicePackageId;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public void setResourceSetId(Long resourceSetId) {
        this.resourceSetId = resourceSetId;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public void setDefinedStatus(Long definedStatus) {
        this.definedStatus = definedStatus;
    }

    public Long getServicePackageId() {
        return this.servicePackageId;
    }

    public String getKey() {
        return this.key;
    }

    public String getType() {
        return this.type;
    }

    public Long getResourceId() {
        return this.resourceId;
    }

    public Long getResourceSetId() {
        return this.resourceSetId;
    }

    public String getItemCode() {
        return this.itemCode;
    }

    public String getItemName() {
        return this.itemName;
    }

    public Integer getStatus() {
        return this.status;
    }

    public Long getRoleId() {
        return this.roleId;
    }

    public Long getDefinedStatus() {
        return this.definedStatus;
    }

    /**
     * Prints every field, including the protected servicePackageId, through the getters.
     */
    public String toString() {
        return "RoleResourceDTO(servicePackageId=" + this.getServicePackageId() + ", key=" + this.getKey() + ", type=" + this.getType() + ", resourceId=" + this.getResourceId() + ", resourceSetId=" + this.getResourceSetId() + ", itemCode=" + this.getItemCode() + ", itemName=" + this.getItemName() + ", status=" + this.getStatus() + ", roleId=" + this.getRoleId() + ", definedStatus=" + this.getDefinedStatus() + ")";
    }
}
