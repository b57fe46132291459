/*
 * Carries one config_data_mapping_item row: a single field rule belonging to the mapping whose id
 * it holds, naming a meta field, a group of item fields, a default value and a value expression.
 * As in the mapping entity, the setters for the two field names trim their input, while the
 * default value and the expression are kept exactly as given.
 */
package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;
import com.calnelor.elephant.basecommon.annotation.TableInfo;

@TableInfo(tableName = "config_data_mapping_item", keyName = "id", keyFieldName = "id")
public class ConfigDataMappingItemEntity extends BaseEntity {
    @Description("数据映射ID")
    private Long configDataMappingId;

    @Description("单证结构字段")
    private String metaField;

    @Description("数据映射明细字段组")
    private String configDataMappingItemFields;

    @Description("默认值")
    private String defaultValue;

    @Description("取值表达式")
    private String valueExpression;

    public Long getConfigDataMappingId() {
        return configDataMappingId;
    }

    public void setConfigDataMappingId(Long configDataMappingId) {
        this.configDataMappingId = configDataMappingId;
    }

    public String getMetaField() {
        return metaField;
    }

    public void setMetaField(String metaField) {
        // A null argument is stored as null; otherwise leading and trailing whitespace is cut, so
        // " amount " becomes "amount".
        this.metaField = metaField == null ? null : metaField.trim();
    }

    public String getConfigDataMappingItemFields() {
        return configDataMappingItemFields;
    }

    public void setConfigDataMappingItemFields(String configDataMappingItemFields) {
        this.configDataMappingItemFields = configDataMappingItemFields == null ? null : configDataMappingItemFields.trim();
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        // Not trimmed, so leading or trailing spaces in a default value are kept.
        this.defaultValue = defaultValue;
    }

    public String getValueExpression() {
        return valueExpression;
    }

    public void setValueExpression(String valueExpression) {
        this.valueExpression = valueExpression;
    }
}
