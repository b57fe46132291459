package com.calnelor.elephant.archives.core.business.util;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One field copied between beans or maps: read by the getter name, written by the setter name,
 * with both value types.
 */
@Data
@AllArgsConstructor
public class BeanFieldCopy {
    private String fieldName;
    private String getterName;
    private String setterName;
    /**
     * The read and written types are kept apart because they may differ.
     */
    private Class<?> getterType;
    private Class<?> setterType;
}
