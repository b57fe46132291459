/*
 * Pairs a group name with its user check configs; Lombok generates the accessors and an all-fields
 * constructor.
 */
package com.calnelor.elephant.image.controller.check.domain;

import com.calnelor.imagesaas.entity.CheckUserConfig;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 一组检测项：分组名称及其用户配置
 */
@Data
@AllArgsConstructor
public class CheckUserConfigDTO {

    private String group;

    private List<CheckUserConfig> configs;
}
