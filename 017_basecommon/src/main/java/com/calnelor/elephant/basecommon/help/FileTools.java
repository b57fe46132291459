/*
 * Creates single files on disk and builds timestamped paths for them under the working directory's
 * outputs folder. A path from getTempFileName points into a folder that does not exist yet, so
 * createFile's parent-directory step is what makes such a path usable. createFile reports its
 * outcome as a boolean plus console messages, and never throws for I/O failures.
 */
package com.calnelor.elephant.basecommon.help;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 文件工具类
 *
 */
@Component
public class FileTools {
	private static final Logger logger = LoggerFactory.getLogger(FileTools.class);


	/**
	 * 创建文件
	 * 
	 * @param destFileName
	 * @return 创建结果
	 */
	public boolean createFile(String destFileName) {
		File file = new File(destFileName);
		// An existing file is never overwritten; the call simply reports false.
		if (file.exists()) {
			System.out.println("创建单个文件" + destFileName + "失败，目标文件已存在！");
			return false;
		}
		// This is only a string check, so a directory path given without a trailing separator
		// passes it.
		if (destFileName.endsWith(File.separator)) {
			System.out.println("创建单个文件" + destFileName + "失败，目标文件不能为目录！");
			return false;
		}
		// getParentFile is null for a bare relative name, in which case the file is created in the
		// working directory with no mkdirs step.
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			System.out.println("目标文件所在目录不存在，准备创建它！");
			if (!file.getParentFile().mkdirs()) {
				System.out.println("创建目标文件所在目录失败！");
				return false;
			}
		}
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
	 * 拼接生成临时文件名
	 * @param fileName
	 * @return
	 */
	public String getTempFileName(String fileName, String fileExtension ){
		String path = System.getProperty("user.dir");
		// The timestamp has millisecond precision, so two calls with the same fileName in the same
		// millisecond yield the same path.
		String datepath = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		// For fileName "report" and extension ".pdf" this gives
		// <user.dir>/outputs/<timestamp>_report/report.pdf, always joined with "/".
		return path + "/outputs/"+ datepath +"_" + fileName + "/" + fileName + fileExtension;
	}

}
