/*
 * Carries the tenant, invoice and source-file fields that the cover service reads to pick a ready
 * image URL or to start a file conversion.
 */
package com.calnelor.elephant.image.core.business.application.cover.domain;

import com.calnelor.imagesaas.dict.TransformScene;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CoverContext {

    private Long tenantId;
    private String tenantCode;
    /**
     * 是否是勾兑
     */
    private boolean isCompare;
    private String invoiceType;
    private String invoiceCode;
    private String invoiceNo;
    private String billCode;
    /**
     * 长图或者pdf图id
     */
    private Long imageId;
    private String ofdUrl;
    private String pdfUrl;
    /**
     * Defaults to the long-image scene, so conversion can proceed unless a caller sets this to
     * null.
     */
    private TransformScene transformScene = TransformScene.TRANS_LONG_IMG;
}
