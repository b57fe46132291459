/*
 * Extends the shared ZipUtils with two file helpers built on Hutool. downloadImage saves a URL to
 * a local file. readInnerZipFile writes a zip stream to disk, unpacks it into a folder named after
 * the zip's main name, and returns one UploadImageDto per file found at any depth.
 */
package com.calnelor.elephant.image.core.util;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.http.HttpUtil;
import com.calnelor.elephant.image.core.facade.dto.upload.UploadImageDto;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 影像压缩工具：目录压缩（继承自 basecommon）、图片下载到本地、读出 zip 包里的文件
 */
public class ZipUtils extends com.calnelor.elephant.basecommon.help.ZipUtils {

    /**
     * 下载文件到本地路径，目录不存在时创建
     */
    public static void downloadImage(String sourceUrl, String localPath) {
        // FileUtil.touch creates the file and any missing parent folders before the download
        // writes into it.
        HttpUtil.downloadFile(sourceUrl, FileUtil.touch(localPath));
    }

    /**
     * 把 zip 流存为 filePath 下的 zipFileName 并解压，每个文件转为一个上传对象：
     * 文件名不带后缀，类型为小写后缀，内容为 Base64；读完后删除解压目录和 zip 文件
     */
    public static List<UploadImageDto> readInnerZipFile(String filePath, String zipFileName, InputStream inputStream) {
        File zipFile = FileUtil.writeFromStream(inputStream, new File(filePath, zipFileName));
        File unzipDir = ZipUtil.unzip(zipFile, new File(filePath, FileUtil.mainName(zipFile)));
        List<UploadImageDto> result = new ArrayList<>();
        try {
            for (File file : FileUtil.loopFiles(unzipDir)) {
                UploadImageDto dto = new UploadImageDto();
                dto.setFileName(FileUtil.mainName(file));
                // For example, scan.PDF gives the name scan and the type pdf; a file without an
                // extension gets an empty type.
                dto.setFileType(FileUtil.extName(file).toLowerCase());
                dto.setFileStream(Base64.encode(FileUtil.readBytes(file)));
                result.add(dto);
            }
        } finally {
            FileUtil.del(unzipDir);
            FileUtil.del(zipFile);
        }
        return result;
    }
}
