package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;
import com.calnelor.elephant.basecommon.annotation.TableInfo;
import lombok.Data;

/**
 * A tenant's dictionary entry (or the default one when isDefault is set): its code, value (JSON)
 * and description.
 */
@Data
@TableInfo(tableName = "config_dictionary", keyName = "id", keyFieldName = "id")
public class ConfigDictionaryEntity extends BaseEntity {
    @Description("租户")
    private Long tenant;
    /**
     * Lombok setters store strings as given, so unlike the ConfigDataMappingEntity codes, dictCode
     * is not trimmed.
     */
    @Description("字典code")
    private String dictCode;
    @Description("字典值")
    private String dictValue;
    @Description("字典描述")
    private String dictDesc;
    /**
     * Integer flags, so both can be null when unset.
     */
    @Description("是否默认")
    private Integer isDefault;
    @Description("是否启用")
    private Integer enable;
}
