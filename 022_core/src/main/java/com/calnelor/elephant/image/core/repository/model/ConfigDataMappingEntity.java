/*
 * Carries one config_data_mapping row: a tenant's mapping, identified by its own code and tied to
 * a document type and an entity code, with a numeric type, a remark and enable and default flags.
 * The accessors are written out in full, and three of the string setters trim their input while
 * the rest store exactly what they are given.
 */
package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;
import com.calnelor.elephant.basecommon.annotation.TableInfo;

/**
 * The annotation names the table and maps its id key column to the id field, which this class does
 * not declare.
 */
@TableInfo(tableName = "config_data_mapping", keyName = "id", keyFieldName = "id")
public class ConfigDataMappingEntity extends BaseEntity {
    @Description("接口对应编号")
    private String documentType;

    @Description("数据映射类型")
    private Integer configDataMappingType;

    @Description("对象code")
    private String entityCode;

    @Description("数据映射编号")
    private String configDataMappingCode;

    @Description("所属租户")
    private Long tenant;

    @Description("数据映射备注")
    private String configDataMappingRemark;

    @Description("是否启用")
    private Integer enable;

    @Description("是否默认")
    private Integer isDefault;

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        // Trims surrounding whitespace, so setDocumentType("  A01 ") stores "A01"; a null argument
        // is stored as null instead of throwing.
        this.documentType = documentType == null ? null : documentType.trim();
    }

    public Integer getConfigDataMappingType() {
        return configDataMappingType;
    }

    public void setConfigDataMappingType(Integer configDataMappingType) {
        this.configDataMappingType = configDataMappingType;
    }

    public String getEntityCode() {
        return entityCode;
    }

    public void setEntityCode(String entityCode) {
        // Stored as given, with no trimming, unlike the document type, the mapping code and the
        // remark.
        this.entityCode = entityCode;
    }

    public String getConfigDataMappingCode() {
        return configDataMappingCode;
    }

    public void setConfigDataMappingCode(String configDataMappingCode) {
        this.configDataMappingCode = configDataMappingCode == null ? null : configDataMappingCode.trim();
    }

    public Long getTenant() {
        return tenant;
    }

    public void setTenant(Long tenant) {
        this.tenant = tenant;
    }

    public String getConfigDataMappingRemark() {
        return configDataMappingRemark;
    }

    public void setConfigDataMappingRemark(String configDataMappingRemark) {
        this.configDataMappingRemark = configDataMappingRemark == null ? null : configDataMappingRemark.trim();
    }

    public Integer getEnable() {
        return enable;
    }

    public void setEnable(Integer enable) {
        this.enable = enable;
    }

    public Integer getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Integer isDefault) {
        this.isDefault = isDefault;
    }
}
