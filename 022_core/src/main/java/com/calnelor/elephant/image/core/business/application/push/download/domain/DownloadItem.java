/*
 * Pairs a file's name inside the package with its raw bytes, and the constructor sets both.
 */
package com.calnelor.elephant.image.core.business.application.push.download.domain;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 打包下载的一个文件：包内文件名和内容
 */
@Data
@AllArgsConstructor
public class DownloadItem {

    private String fileName;

    private byte[] fileBytes;
}
