/*
 * Resizes, crops, watermarks and recompresses image files through Thumbnailator builder chains,
 * and probes an image's format with ImageIO. Each transform method reads the source path, applies
 * one operation, writes the result to the destination path and returns true. An IOException is
 * logged and turned into false rather than thrown. The methods share only the logger, so they can
 * be called in any order.
 */
package com.calnelor.elephant.basecommon.help;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.geometry.Coordinate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 操作图片的工具类:图片缩放、切割、添加水印等
 */
public class ImageUtils {
    
    private static Logger log = LoggerFactory.getLogger(ImageUtils.class);

    public static void main(String[] args) {
        // srcFile是原图，distFile做图片处理后输出的图片
        // 缩放
        ImageUtils.scale("e:/abc.jpg", "e:/abc_scale.jpg", 2);
        // Both scale overloads and cut write separate outputs from the same source, so one run
        // produces several files.
        ImageUtils.scale("e:/abc.jpg", "e:/abc_scale2.jpg", 500, 300);
        // 切割
        ImageUtils.cut("e:/abc.jpg", "e:/abc_cut.jpg", 0, 0, 400, 400);
        // 水印
        ImageUtils.pressImage("e:/abc2.jpg", "e:/abc.jpg", "e:/abc_pressImage.jpg", 0, 0, 0.5f);

    }

    /**
     * @description: 图片按比例缩放
     */
    public static final boolean scale(String srcFile, String distFile, double scale) {
        try {
            // A factor of 2 doubles each side, so an 800x600 source becomes 1600x1200, while 0.5
            // gives 400x300.
            Thumbnails.of(srcFile)
                    // 输出的图片大小是原图的scale倍
                    .scale(scale)
                    // 输出到文件
                    .toFile(distFile);

        } catch (IOException e) {
            log.error("图片处理失败", e);
            return false;
        }
        return true;
    }

    /**
     * @description: 图片缩放到指定大小
     */
    public static final boolean scale(String srcFile, String distFile, int width, int height) {
        try {
            // Thumbnailator keeps the aspect ratio by default, so 800x600 into a 500x300 box comes
            // out as 400x300, not stretched.
            Thumbnails.of(srcFile)
                    // 图片大小(width*height)
                    .size(width, height)
                    // 输出到文件
                    .toFile(distFile);

        } catch (IOException e) {
            log.error("图片处理失败", e);
            return false;
        }
        return true;
    }

    /**
     * @description: 图片切割
     */
    public static final boolean cut(String srcFile, String distFile, int x, int y, int width, int height) {
        try {
            Thumbnails.of(srcFile)
                    // 截取从(x, y)开始、大小为width*height的区域
                    .sourceRegion(x, y, width, height)
                    // 输出到文件
                    .toFile(distFile);

        } catch (IOException e) {
            log.error("图片处理失败", e);
            return false;
        }
        return true;
    }

    /**
     * @description: 图片添加水印
     */
    public static final boolean pressImage(String pressImg, String srcFile, String distFile, int x, int y, float alpha) {
        try {
            // The watermark file is read before the source is processed, so an unreadable
            // watermark also ends in false; alpha runs from 0.0 (invisible) to 1.0 (opaque).
            Thumbnails.of(srcFile)
                    // 在(x, y)处按透明度alpha添加水印图片
                    .watermark(new Coordinate(x, y), ImageIO.read(new File(pressImg)), alpha)
                    // 输出到文件
                    .toFile(distFile);

        } catch (IOException e) {
            log.error("图片处理失败", e);
            return false;
        }
        return true;
    }

    /**
     * @description: 获取图片类型
     */
    public static String getImageFormatName(File file) throws IOException {
        // Stays null when no registered reader recognises the data.
        String formatName = null;
        ImageInputStream iis = ImageIO.createImageInputStream(file);
        try {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            // Only the first matching reader's format name is returned.
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                formatName = reader.getFormatName();
            }
        } finally {
            // The finally block releases the stream even when the reader lookup throws.
            if (iis != null) {
                iis.close();
            }
        }
        return formatName;
    }

    /**
     * @description: 图片保持原尺寸、以低质量压缩后输出到指定文件
     * @throws IOException
     */
    public static boolean compressImage(File srcFile, File distFile) throws IOException {
        try {
            // Scaling by 1 keeps the pixel size, while a quality of 0.1 applies heavy lossy
            // compression for formats that support it, such as JPEG.
            Thumbnails.of(srcFile)
                    // 保持原图大小
                    .scale(1d)
                    // 输出质量
                    .outputQuality(0.1f)
                    .toFile(distFile);

        } catch (IOException e) {
            // Pipeline IOExceptions end here, so callers see failure through the false result.
            log.error("图片处理失败", e);
            return false;
        }
        return true;
    }
}
