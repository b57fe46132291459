/*
 * Defines the contract for writing images for an authorized user to a caller-supplied
 * OutputStream, either as a ZIP keyed by bill codes or image IDs, or as one image by ID;
 * implementations supply every method except the three-argument bill-code one.
 */
package com.calnelor.elephant.image.core.facade.application.push.download;

import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.OutputStream;
import java.util.List;

/**
 * 影像下载相关业务
 */
public interface DownloadFacade {

    /**
     * 根据billCode下载影像ZIP包
     */
    default void downloadZIPImagesByBillCode(IAuthorizedUser user, List<String> billCodes, OutputStream os) {
        // Passes isCompare as false, so callers without the flag get the bill's own images rather
        // than those of the compared bill.
        downloadZIPImagesByBillCode(user, billCodes, os, false);
    }

    /**
     * 根据billCode下载影像ZIP包，isCompare 为 true 时取比对单据的影像
     */
    void downloadZIPImagesByBillCode(IAuthorizedUser user, List<String> billCodes, OutputStream os, boolean isCompare);

    /**
     * 根据imageId下载影像ZIP包
     */
    void downloadZIPImagesByImageId(IAuthorizedUser user, List<Long> images, OutputStream os);

    /**
     * 下载影像（一张）
     */
    void downloadImage(IAuthorizedUser user, Long imageId, OutputStream os);

    /**
     * 下载影像文件（一张）
     */
    void downloadImageFile(IAuthorizedUser user, Long imageId, OutputStream os);
}
