/*
 * Serializable Lombok data holder for a single flag, checkFileType, which starts as true.
 */
package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;

import lombok.Data;

/**
 * 批量检查策划文件类型
 */
@Data
public class CheckAllElectronicFileTypeConfig implements Serializable {

    private boolean checkFileType = true;
}
