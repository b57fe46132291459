/*
 * Builds and creates per-call scratch file paths for the PDF helpers. getTempFileName puts each
 * path under the working directory's outputs folder, inside a fresh timestamped subfolder.
 * createFile then makes the parent folders and an empty file there, reporting failure through
 * false and console messages rather than exceptions.
 */
package com.calnelor.elephant.basecommon.help.pdf;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("pdfFileTools")
public class FileTools {
    private static final Logger logger = LoggerFactory.getLogger(FileTools.class);

    /**
     * 创建单个文件
     *
     * @param destFileName 目标文件名（包含路径）
     * @return 创建结果，成功（true），失败（false）
     */
    public boolean createFile(String destFileName) {
        File file = new File(destFileName);
        if (file.exists()) {
            System.out.println("创建单个文件" + destFileName + "失败，目标文件已存在！");
            return false;
        }
        // This runs after the existence test, so an existing directory is reported as already
        // existing. The trailing-separator check only catches paths that do not yet exist.
        if (destFileName.endsWith(File.separator)) {
            System.out.println("创建单个文件" + destFileName + "失败，目标文件不能为目录！");
            return false;
        }
        //判断目标文件所在的目录是否存在
        if (!file.getParentFile().exists()) {
            //如果目标文件所在的目录不存在，则创建父目录
            System.out.println("目标文件所在目录不存在，准备创建它！");
            if (!file.getParentFile().mkdirs()) {
                System.out.println("创建目标文件所在目录失败！");
                return false;
            }
        }
        //创建目标文件
        try {
            // createNewFile returns false if the file appeared after the exists check above.
            if (file.createNewFile()) {
                System.out.println("创建单个文件" + destFileName + "成功！");
                return true;
            } else {
                System.out.println("创建单个文件" + destFileName + "失败！");
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("创建单个文件" + destFileName + "失败！" + e.getMessage());
            return false;
        }
    }

    /**
     * 获取临时文件路径
     */
    public String getTempFileName(String fileName, String fileExtension) {
        String path = System.getProperty("user.dir");
        String datepath = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        // Example: fileName "abc" and extension ".pdf" give user.dir + "/outputs/<17-digit
        // timestamp>_abc/abc.pdf", so each call gets its own folder that can be deleted whole.
        return path + "/outputs/" + datepath + "_" + fileName + "/" + fileName + fileExtension;
    }

}
