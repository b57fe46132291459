package com.calnelor.elephant.basecommon.help.image;

import com.calnelor.elephant.basecommon.help.HttpUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.geometry.Coordinate;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 图片处理工具类：<br/>
 * 功能：缩放图像、切割图像、文字水印、图片水印、压缩图片等
 */
public class ImageUtils {

  private static Logger log = LoggerFactory.getLogger(ImageUtils.class);

  /**
   * Manual trial run. Only the last srcFile assignment takes effect.
   */
  public static void main(String[] args) {
    String srcFile = "http://image-files.example/melete-scan/PROD/123456781234567/20210422-15/54f126cb73bf461697056ea16b799efb.jpg";
    srcFile = "http://image-files.example/melete-scan/PROD/123456781234567/20210425-16/8dcee3ef62d84b5883b969648146ff34.jpg";
    srcFile = "http://image-files.example/melete-scan/PROD/global/20210425-16/1607d972a958ef2c418eba08e6423d266ea8.jpg";

    OutputStream out = null;
    ImageUtils.waterMarkWord("f:/watermarkWord.jpg",
        new WaterMarkBO(srcFile, "测试用户SIT" + "  " + "20210422", null, null, 30));

  }

  /**
   * 缩放图像（按比例缩放）
   *
   * @param srcFile   源地址
   * @param distFile  目标地址
   * @param scalePara 缩放比例
   */
  public final static boolean scale(String srcFile, String distFile, double scalePara) {
    // Returns true only once Thumbnailator has written distFile. An IOException is logged and
    // reported as false, so callers must check the result.
    try {
      Thumbnails.of(srcFile).scale(scalePara).toFile(distFile);
      return true;
    } catch (IOException e) {
      log.error("图片处理失败", e);
    }

    return false;
  }

  /**
   * 缩放图像（按比例缩放）
   *
   * @param srcFile   源地址
   * @param distFile  目标地址
   * @param scalePara 缩放比例
   */
  public final static boolean scale(String srcFile, String distFile, double scalePara, double quality) {
    // The quality value goes to Thumbnailator's outputQuality, which takes a value from 0.0 to
    // 1.0.
    try {
      Thumbnails.of(srcFile).scale(scalePara).outputQuality(quality).toFile(distFile);
      return true;
    } catch (IOException e) {
      log.error("图片处理失败", e);
    }

    return false;
  }

  /**
   * 缩放图像（按高度和宽度缩放）
   *
   * @param srcFile  源地址
   * @param distFile 目标地址
   * @param width    宽度
   * @param height   高度
   */
  public final static boolean scale(String srcFile, String distFile, int width, int height) {
    try {
      Thumbnails.of(srcFile).size(width, height).toFile(distFile);
      return true;
    } catch (IOException e) {
      log.error("图片处理失败", e);
    }

    return false;
  }

  /**
   * 图像切割（指定切片的区域）
   *
   * @param srcFile      源地址
   * @param distFile     目标地址
   * @param x            目标切片坐标 x
   * @param y            目标切片坐标 y
   * @param cutWidth     目标切片宽度
   * @param cutHeight    目标切片高度
   */
  public final static boolean cut(String srcFile, String distFile, int x, int y, int cutWidth,
      int cutHeight) {
    try {
      Thumbnails.of(srcFile).sourceRegion(x, y, cutWidth, cutHeight).toFile(distFile);
      return true;
    } catch (IOException e) {
      log.error("图片处理失败", e);
    }

    return false;
  }


  /**
   * 图片水印
   *
   * @param pressImg 水印图片
   * @param srcFile  源地址
   * @param distFile 目标地址
   * @param x        起始坐标 x
   * @param y        起始坐标 y
   * @param alpha    透明度
   */
  public final static boolean waterMarkImg(String pressImg, String srcFile, String distFile, int x, int y, float alpha) {
    try {
      // Thumbnailator needs a scale or size before it writes, so scale(1) keeps the original
      // dimensions while the watermark is drawn.
      Thumbnails.of(srcFile).scale(1)
          .watermark(new Coordinate(x, y), ImageIO.read(new File(pressImg)), alpha).toFile
          (distFile);
      return true;
    } catch (IOException e) {
      log.error("图片处理失败", e);
    }

    return false;
  }

  /**
   * Writes a JPEG with the text mark to out. If no marked image can be built, the original bytes
   * from fileUrl are copied instead. out is left open for the caller.
   */
  public final static void waterMarkWord(OutputStream out, WaterMarkBO bo) {
    BufferedImage source = null;
    try {
      source = WordMark.buildGraph2d(bo);

      // 无法生成水印图（或无法写成JPG，如带透明通道）时直接输出原图
      if (source == null || !ImageIO.write(source, "JPG", out)) {
        try (InputStream is = HttpUtils.doGetInputStream(bo.getFileUrl())) {
          IOUtils.copy(is, out);
        }
      }
    } catch (IOException e) {
      log.error("图片处理失败", e);
      throw new RuntimeException(e);
    } finally {
      if (source != null) {
        source.getGraphics().dispose();
      }
    }
  }

  /**
   * 图片水印
   *
   * @param distFile
   * @param bo
   */
  public final static void waterMarkWord(String distFile, WaterMarkBO bo) {
    // Like the stream variant, the original image is written when no mark can be built.
    BufferedImage source = null;
    try {
      source = WordMark.buildGraph2d(bo);

      File targetFile = new File(distFile);
      //判断文件夹是否存在
      if (!targetFile.getParentFile().exists()) {
        targetFile.getParentFile().mkdirs();
      }
      // 无法生成水印图（或无法写成JPG，如带透明通道）时直接输出原图
      if (source == null || !ImageIO.write(source, "JPG", new File(distFile))) {
        try (InputStream is = HttpUtils.doGetInputStream(bo.getFileUrl())) {
          FileUtils.copyInputStreamToFile(is, targetFile);
        }
      }
    } catch (IOException ex) {
      log.error(ex.getMessage(), ex);
    } finally {
      if (source != null) {
        source.getGraphics().dispose();
      }
    }
  }

  /**
   * 根据图片文件路径来获得图片类型
   *
   * @param: file
   * @return: java.lang.String
   * @Description
   */
  public static String getImageFormatName(File file) throws IOException {
    // Returns null when no registered reader recognises the data. Only the first matching reader's
    // format name is used.
    String formatName = null;
    try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
      // 得到所有的ImageReader
      Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
      if (readers.hasNext()) {
        // 只取第一个
        ImageReader reader = readers.next();
        formatName = reader.getFormatName();
      }
    }

    return formatName;
  }

  /**
   * 压缩图片
   *
   * @param srcFile  源地址
   * @param distFile 目标地址
   * @param @throws  IOException
   */
  public static boolean compressImage(File srcFile, File distFile) throws IOException {
    // Scale 1.0 keeps the pixel size, and quality 0.1 recompresses heavily. Errors come back as
    // false rather than being thrown.
    try {
      // 质量压缩
      Thumbnails.of(srcFile).scale(1.0).outputQuality(0.1f).toFile(distFile);
      return true;
    } catch (IOException e) {
      log.error("图片处理失败", e);
    }

    return false;
  }

  /**
   * 得到网络图片大小，以字节为单位
   *
   * @param remoteUrl
   * @return
   */
  public static long getImageSize(String remoteUrl) {
    // getContentLength returns -1 when the length is unknown or larger than Integer.MAX_VALUE. Any
    // exception, such as a malformed URL, leaves 0.
    long size = 0;
    URL url = null;
    try {
      url = new URL(remoteUrl);
      URLConnection conn = url.openConnection();
      size = conn.getContentLength();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }

    return size;
  }

}
