/*
 * Renders content as a Code128 barcode AWT image, scales it into an RGB image, and returns the PNG
 * bytes Base64-encoded.
 */
package com.calnelor.elephant.basecommon.help.pdf;

import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.lowagie.text.pdf.Barcode128;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * 条形码
 */
public class BarCodeUtil {

    /**
     * Code128条形码PNG图片的Base64（不带data:前缀）
     */
    public static String getCode(String content) {
        Barcode128 barcode = new Barcode128();
        barcode.setCode(content);
        Image awt = barcode.createAwtImage(Color.BLACK, Color.WHITE);
        // Width doubles the barcode's natural width while height is fixed at 80 pixels. A barcode
        // 150 pixels wide becomes 300 by 80, and the bars are stretched to fill it.
        int scale = 2;
        int width = awt.getWidth(null) * scale;
        int height = 40 * scale;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.drawImage(awt, 0, 0, width, height, null);
        g.dispose();
        // Failures while writing the PNG are rethrown as ElephantException.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            throw new ElephantException("生成条形码失败", e);
        }
    }
}
