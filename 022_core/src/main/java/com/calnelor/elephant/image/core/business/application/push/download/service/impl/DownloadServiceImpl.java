/*
 * Streams downloads into caller-supplied output: downloadZIP writes already-loaded byte arrays as
 * named ZIP entries, while download fetches one URL over HTTP and copies its body across. A main
 * method runs download against sample URLs and checks that each one yields bytes.
 */
package com.calnelor.elephant.image.core.business.application.push.download.service.impl;

import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.push.download.domain.DownloadItem;
import com.calnelor.elephant.image.core.business.application.push.download.service.DownloadService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Slf4j
@Service
public class DownloadServiceImpl implements DownloadService {

    @Override
    public void downloadZIP(List<DownloadItem> downloadItemList, OutputStream outputStream) {
        // A list that ValidatorUtil reports as empty returns before anything is written, so the
        // caller gets no archive at all, not even an empty one.
        if (ValidatorUtil.isEmpty(downloadItemList)) {
            return;
        }
        // Closing the ZipOutputStream writes the archive's central directory and also closes the
        // caller's outputStream, so nothing can be appended afterwards.
        try (ZipOutputStream zos = new ZipOutputStream(outputStream)) {
            for (DownloadItem packageFile : downloadItemList) {
                // Entries follow list order; a repeated file name makes putNextEntry throw a
                // ZipException, which the catch below rethrows.
                zos.putNextEntry(new ZipEntry(packageFile.getFileName()));
                zos.write(packageFile.getFileBytes());
                zos.closeEntry();
            }
        } catch (IOException e) {
            // Failures are rethrown, so the caller does not take a partial archive for a
            // complete one.
            log.error("zip组装失败", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void download(String url, OutputStream output) {
        // Output is never closed here. Because every Exception is caught, a failure partway
        // through the copy can leave output holding only part of the body.
        try (InputStream input = HttpUtils.doGetInputStream(url)) {
            // Errors are logged and swallowed; callers must check how many bytes arrived, as main
            // does. The source stream is closed once the copy ends.
            IOUtils.copy(input, output);
        } catch (Exception e) {
            log.error("下载[{}]失败", url, e);
        }
    }

    /**
     * Downloads each sample URL into memory and stops at the first that yields zero bytes, because
     * download itself never throws.
     */
    public static void main(String[] args) {
        String[] urls = new String[]{
          "https://oss-a.example/upload/pdf/1694402772681.pdf?Expires=3272325975&OSSAccessKeyId=<ACCESS_KEY_ID>&Signature=<SIGNATURE>",
          "https://img.example/pro/ofd/img/458c8bd9f22b8ebf9b8ec1a6a7541eab2e34f3eecfb27fff50cb6ccb7424ccb3_5.0_FullPage.png?Expires=1855205677&OSSAccessKeyId=<ACCESS_KEY_ID>&Signature=<SIGNATURE>",
          "https://file.example/data/output/2023/10/17/bf6425d4c5bb453eb3dbea9ecc270855/LIz8qjJbIeHwYqDffmRzpof34h4xrxaa/LIz8qjJbIeHwYqDffmRzpof34h4xrxaa-1.jpg?response-content-type=image/jpg",
          "https://transfer.example/public/5209386282906519828/elephant/2021/07/02/162521087330970248.png",
          "http://scan.example/scan/user/global/20231017-14/14552ef0c905bde1449c9de34aed2377d5f3.jpg?x-oss-process=image/resize,w_4096,h_4096,m_lfit/rotate,0"
        };

        DownloadServiceImpl downloadService = new DownloadServiceImpl();
        for (String url : urls) {
            System.out.println("下载：" + url);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            downloadService.download(url, baos);
            // Assert.isTrue throws IllegalArgumentException with this message, so later URLs are
            // not tried.
            Assert.isTrue(baos.toByteArray().length > 0, "下载失败：" + url);
            System.out.println("下载完成：" + baos.toByteArray().length);
        }

        System.exit(0);
    }

}
