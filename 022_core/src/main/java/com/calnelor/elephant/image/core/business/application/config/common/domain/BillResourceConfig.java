/*
 * Serializable bean linking a page code and a scene to a list of resource groups, with
 * Lombok-generated accessors, equals, hashCode and toString.
 */
package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class BillResourceConfig implements Serializable {

    /**
     * 页面编码
     */
    private String pageCode;

    /**
     * 场景
     */
    private String scene;

    /**
     * 资源列表
     */
    private List<BillResourceGroup> resourceGroups;
}
