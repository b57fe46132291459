/*
 * Computes hex-encoded message digests with an algorithm named by the caller, either of a byte
 * array or of a file downloaded from a URL, and probes whether a URL answers. Failures are
 * reported through return values instead of exceptions: an empty string from the digest methods
 * and 500 from isConnect.
 */
package com.calnelor.elephant.archives.core.business.util;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ArrayUtil;

import com.calnelor.elephant.basecommon.help.HttpUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 签名加密工具
 */
public class SignatureUtils {

  private static final Logger log = LoggerFactory.getLogger(SignatureUtils.class);

  /**
   * 得到密文
   */
  public static String getCipher(String fileUrl, String encryptionMethod) {
    // The whole file is read into memory. The digest then covers the file bytes followed by the
    // URL's bytes in the platform default charset, so identical content at two URLs gives
    // different results.
    try (InputStream inputStream = HttpUtils.doGetInputStream(fileUrl)) {
      //文件字节流
      byte[] fileBytes = IoUtil.readBytes(inputStream);
      //文件摘要
      MessageDigest messageDigest = MessageDigest.getInstance(encryptionMethod);
      //文件字节流+文件地址
      messageDigest.update(ArrayUtil.addAll(fileBytes, fileUrl.getBytes()));
      return byte2Hex(messageDigest.digest());
    } catch (Exception e) {
      log.error("SignatureUtils.getCipher 加密失败,文件地址:{},加密方式:{},失败原因:{}", fileUrl, encryptionMethod, e.getMessage());
      // Any failure, whether in the download or an unknown algorithm name, is logged and turned
      // into an empty string.
      return "";
    }
  }

  /**
   * 得到密文
   */
  public static String getCipher(byte[] b, String encryptionMethod) {
    try {
      MessageDigest digest = MessageDigest.getInstance(encryptionMethod);
      digest.update(b);
      return byte2Hex(digest.digest());
    } catch (NoSuchAlgorithmException e) {
      return "";
    }
  }

  /**
   * 二行制转字符串
   */
  public static String byte2Hex(byte[] bytes) {
    StringBuffer result = new StringBuffer();
    String temp = null;
    for (byte aByte : bytes) {
      // Masking with 0xff maps negative bytes into 0 to 255 before formatting, and single-digit
      // results get a leading zero: 0x0A becomes "0a" and -1 becomes "ff".
      temp = Integer.toHexString(aByte & 0xff);
      if (temp.length() == 1) {
        result.append("0");
      }
      result.append(temp);
    }
    return result.toString();
  }

  /**
   * 测试url通不通
   */
  public static int isConnect(String urlStr) {
    try {
      URL url = new URL(urlStr);
      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      con.setConnectTimeout(5000);
      // Returns the server's HTTP status code after a connect timeout of 5000 ms; any exception,
      // such as a malformed URL or a refused connection, becomes 500.
      return con.getResponseCode();
    } catch (Exception ex) {
      log.error("event listener SignatureListener fileUrl:{} ,链接失败!", urlStr);
      return 500;
    }
  }
}
