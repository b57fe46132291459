/*
 * Declares two ways to stream downloads into a caller's stream: packing named items into one ZIP
 * archive, or copying one URL's content.
 */
package com.calnelor.elephant.image.core.business.application.push.download.service;

import com.calnelor.elephant.image.core.business.application.push.download.domain.DownloadItem;

import java.io.OutputStream;
import java.util.List;

public interface DownloadService {
    void downloadZIP(List<DownloadItem> imagePackageFiles, OutputStream os);

    void download(String url, OutputStream body);
}
