package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;
import lombok.Data;
import lombok.ToString;

/**
 * 扫描配置
 **/
@Data
@ToString
public class ScanConfig implements Serializable {
    /**
     * 是否对扫描的pdf文件进行全页转图片
     */
    private boolean pdfToAllImages;
}
