/*
 * Draws a repeated, semi-transparent gray text watermark over every page of a PDF through a
 * PdfStamper, then closes the stamper and reader, which completes the output. The copies are tiled
 * in a grid whose spacing comes from a rough width estimate made by strWidth, and each is rotated
 * by the bean's degree, 30 when unset. Any failure is rethrown as a RuntimeException.
 */
package com.calnelor.elephant.basecommon.help.pdf;

import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.calnelor.elephant.basecommon.help.image.WaterMarkBO;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.awt.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfWaterMark {

    private static final Logger log = LoggerFactory.getLogger(PdfWaterMark.class);

    /**
     * Added to the first column start, so the leftmost copy on each row is drawn at x 20.
     */
    private static int interval = 20;// 水印文字间隔

    /**
     * 给pdf每一页添加文字水印，完成后关闭stamper和reader
     *
     * @param reader
     * @param stamper
     * @param waterMarkBO
     */
    public static void setWatermark(PdfReader reader, PdfStamper stamper, WaterMarkBO waterMarkBO) {
        try {
            // Pages are numbered from 1, so total is one past the last page and the loop runs
            // 1..pages.
            int total = reader.getNumberOfPages() + 1;
            String fontType = waterMarkBO.getFontType();
            BaseFont baseFont = BaseFont.createFont(ValidatorUtil.isEmpty(fontType) ? Font.getSimsun() : fontType, BaseFont.IDENTITY_H, false);// 使用这种字体，横向排列
            PdfGState gs = new PdfGState();
            gs.setFillOpacity(0.4f);// 设置透明度为0.4
            gs.setStrokeOpacity(0.4f);// 设置透明度为0.4

            // The grid's row height is fixed at 16 regardless of the font size actually set, which
            // defaults to 14.
            int markContentSize = 16;
            int textH = 0, textW = 0;
            if (ValidatorUtil.isNotEmpty(waterMarkBO.getMarkContent())) {
                textH = markContentSize;
                textW = strWidth(waterMarkBO.getMarkContent());
            }

            Rectangle pageSizeWithRotation = null;
            PdfContentByte waterMar;
            for (int i = 1; i < total; i++) {
                waterMar = stamper.getOverContent(i);// 在内容上方加水印
                waterMar.saveState();

                waterMar.setGState(gs);// 设置透明度
                waterMar.beginText();

                waterMar.setColorFill(Color.gray);
                waterMar.setFontAndSize(baseFont, ValidatorUtil.isEmpty(waterMarkBO.getFontSize()) ? 14 : waterMarkBO.getFontSize());

                pageSizeWithRotation = reader.getPageSizeWithRotation(i);
                float pageHeight = pageSizeWithRotation.getHeight();
                float pageWidth = pageSizeWithRotation.getWidth();

                if (ValidatorUtil.isNotEmpty(waterMarkBO.getMarkContent())) {
                    // 添加水印文字
                    for (int height = markContentSize; height < pageHeight; height = height + textH * 6) {
                        for (int width = textW + interval; width < pageWidth; width = width + textW * 3) {
                            waterMar.showTextAligned(Element.ALIGN_LEFT, waterMarkBO.getMarkContent(), width - textW, height - textH, ValidatorUtil.isEmpty(waterMarkBO.getDegree()) ? 30 : waterMarkBO.getDegree());
                        }
                    }
                } else {
                    // With no mark text an empty string is drawn at the page's top-right corner,
                    // leaving the page visually unchanged.
                    waterMar.showTextAligned(Element.ALIGN_LEFT, "", pageWidth, pageHeight, ValidatorUtil.isEmpty(waterMarkBO.getDegree()) ? 30 : waterMarkBO.getDegree());
                }

                waterMar.endText();
                waterMar.stroke();
            }
            stamper.close();
            reader.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int strWidth(String markContent) {
        int width = 0;
        if (ValidatorUtil.isEmpty(markContent)) {
            return width;
        }

        for (int i = 0; i < markContent.length(); i++) {
            String character = Character.toString(markContent.charAt(i));
            if (character.matches("^[0-9]$")) {
                width = width + 7;

            } else if (character.matches("^[A-Z]$")) {
                width = width + 8;

            } else if (character.matches("^[a-z]$")) {
                width = width + 6;

            } else if (character.matches("^[\u4e00-\u9fa5]$")) {
                width = width + 13;

            } else {
                width = width + 3;
            }
        }


        return width;
    }

}
