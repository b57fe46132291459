/*
 * Loads an image from an input stream or URL, tiles a rotated, semi-transparent text watermark
 * over it in place, and returns that same image. buildGraph2d reads the source, picks a font size,
 * gets a styled text iterator from buildFont, then draws that text in a grid. Any exception along
 * the way is logged and turns the result into null.
 */
package com.calnelor.elephant.basecommon.help.image;

import com.calnelor.elephant.basecommon.help.StringHelp;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 水印
 */
public class WordMark {
    private static final Logger log = LoggerFactory.getLogger(WordMark.class);
    /**
     * 装饰内容颜色默认为 #bf8f79 淡橘灰
     */
    private static String CSSCOLOR = "#bf8f79";
    /**
     * 透明度
     */
    private static float ALPHA = 0.4f;

    /**
     * 构建装饰图
     */
    public static BufferedImage buildGraph2d(WaterMarkBO waterMarkBO) {

//        标记颜色
        Color markContentColor = Color.gray;

        BufferedImage source = null;
        try {
            if (waterMarkBO.getInputStream() != null) {
                source = ImageIO.read(waterMarkBO.getInputStream());
            } else {
                // The URL is encoded, then each "%3F" is turned back into "?" so the query
                // separator keeps working.
                String urlStr = StringUtils.replace(URLEncoder.DEFAULT.encode(waterMarkBO.getFileUrl(),
                        Charset.defaultCharset()), "%3F", "?");
                log.info("水印url：{}", urlStr);

                URL url = new URL(urlStr);
                source = ImageIO.read(url);
            }

            // ImageIO.read returns null for data it cannot decode, so this line throws and the
            // method returns null through the catch.
            int width = source.getWidth();
            int height = source.getHeight();
            // Drawing goes straight onto source, so the returned image is the loaded image with
            // the watermark on it.
            Graphics2D g = source.createGraphics();
            g.setColor(markContentColor);
            g.setBackground(Color.white);
//            背景
            g.drawImage(source, 0, 0, null);
//            默认水印字体大小
            Integer fontSize;
            if (waterMarkBO.getFontSize() == null) {
                // The size grows in steps of 10 per 300 pixels of width, with a minimum of 10:
                // width 1200 gives 4*10=40, and width 250 gives max(1,0)*10=10.
                fontSize = Math.max(1, width / 300) * 10;
            } else {
                fontSize = waterMarkBO.getFontSize();
                // A caller-supplied size is replaced by 40 on images wider than 2000 pixels.
                if (width > 2000) {
                    fontSize = 40;
                }
            }
//            装饰内容
            AttributedCharacterIterator iter = buildFont(waterMarkBO.getMarkContent(),
                    waterMarkBO.getFontType(), fontSize);

//            装饰内容颜色
            Color color = Color.decode(CSSCOLOR);
            g.setColor(color);
//            设置旋转 x0. x轴原点, y0. y轴原点, theta. 旋转角度
            if (null != waterMarkBO.getDegree()) {
                // Rotating about the image centre turns the whole text grid drawn below.
                g.rotate(Math.toRadians(waterMarkBO.getDegree().intValue()), (double) source.getWidth() / 2,
                        (double) source.getHeight() / 2);
            }
            // 数值区间 [0.0 .. 1.0] 0.0为全透明，1.0为完全不透明
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, ALPHA));
//            重复打上边幅水印
            int rowNum = 9;
            int columnNum = 4;
            if (width < 600) {
                rowNum = 5;
                columnNum = 4;
            }
            for (int i = 0; i < rowNum; i++) {
                for (int j = 0; j < columnNum; j++) {
                    // With 4 columns the divisor is 2, so width 1000 gives x = 1000, 500, 0 and
                    // -500. With 9 rows the divisor is 8, so y steps down by height/8 from height
                    // to 0.
                    g.drawString(iter, width - width * j / (columnNum - 2),
                            height - height * i / (rowNum - 1));
                }
            }

            g.dispose();

        } catch (Exception e) {
            log.error("pic url error", e);
            return null;
        } finally {

            if (null != source) {
                source.getGraphics().dispose();
            }

        }
        return source;
    }

    /**
     * 构建装饰内容字体
     */
    private static AttributedCharacterIterator buildFont(String markContent, String fontType, Integer fontSize) {
//        需要增加水印的文字内容
        AttributedString ats = new AttributedString(markContent);
//       默认字体为宋体
        Font f = new Font(StringHelp.safeIsEmpty(fontType) ? "宋体" : fontType, Font.PLAIN,
                null == fontSize ? 20 : fontSize);
        // An empty markContent makes this range empty, which throws IllegalArgumentException; the
        // caller then returns null.
        ats.addAttribute(TextAttribute.FONT, f, 0, markContent.length());
        return ats.getIterator();
    }

}
