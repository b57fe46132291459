/*
 * Produces PDF and image output: it renders an XHTML string to PDF bytes with the Simhei font
 * registered, stacks images vertically into one PNG, and stamps a text watermark onto an existing
 * PDF. Both waterMarkWord variants open a PdfReader from the bean's stream or its encoded URL,
 * wrap it in a PdfStamper and hand both to PdfWaterMark.setWatermark. Closing the stamper there is
 * what writes the stamped PDF. Only createPdf and yPic use instance state; the watermark methods
 * are static.
 */
package com.calnelor.elephant.basecommon.help.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.calnelor.elephant.basecommon.help.FileUtils;
import com.calnelor.elephant.basecommon.help.image.URLEncoder;
import com.calnelor.elephant.basecommon.help.image.WaterMarkBO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;
import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.pdf.ITextRenderer;

@Component
public class PdfUtil {

    private static final Logger log = LoggerFactory.getLogger(PdfUtil.class);

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    protected ResourceLoader resourceLoader;

    /**
     * The font is registered before the document is loaded so Chinese text in the markup can
     * resolve to it; a font error is only printed and rendering continues. Returns the filled
     * buffer, or null when createPDF throws DocumentException.
     */
    public ByteArrayOutputStream createPdf(String content) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ITextRenderer render = new ITextRenderer();
        ITextFontResolver fontResolver = render.getFontResolver();
        try {
            fontResolver.addFont(Font.getSimhei(), BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED);
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // layout must run after the document is set and before createPDF.
        render.setDocumentFromString(content);
        render.layout();
        try {
            render.createPDF(outStream);
            return outStream;
        } catch (DocumentException e) {
            e.printStackTrace();
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so the buffer returned above stays
            // readable.
            try {
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Stacks the images top to bottom in one column and writes the result as PNG to os, which is
     * left open. A null or empty list prints a message and writes nothing.
     */
    public void yPic(List<BufferedImage> piclist , OutputStream os) {
        if (piclist == null || piclist.size() <= 0) {
            System.out.println("图片数组为空!");
            return;
        }
        int rows = piclist.size(); //生成的图片行数
        int cols = 1; //生成图片列数
        try {
            BufferedImage[] buffImages = new BufferedImage[piclist.size()];
            for (int i = 0; i < piclist.size(); i++) {
                buffImages[i] = piclist.get(i);
            }
            // Canvas size and pixel type come from the first image alone: three 800x600 images
            // give an 800x1800 canvas, and a larger later image is clipped at its tile.
            int type = buffImages[0].getType();
            int chunkWidth = buffImages[0].getWidth();
            int chunkHeight = buffImages[0].getHeight();
            //生成新图片
            BufferedImage finalImg = new BufferedImage(chunkWidth * cols, chunkHeight * rows, type);

            int num = 0;
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    // With cols fixed at 1, image num is drawn at x 0 and y chunkHeight*i, so the
                    // third 600-high image starts at y 1200.
                    finalImg.createGraphics().drawImage(buffImages[num], chunkWidth * j, chunkHeight * i, null);
                    num++;
                }
            }
            logger.info("Image concatenated.....");
            ImageIO.write(finalImg, "png", os);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * pdf文件添加水印
     *
     * @param out
     * @param bo
     */
    public final static void waterMarkWord(OutputStream out, WaterMarkBO bo) {
        try {
            // 获取模板文件和图片信息
            PdfReader reader = null;
            // A supplied stream takes precedence over fileUrl.
            if (bo.getInputStream() != null) {
                reader = new PdfReader(bo.getInputStream());
            } else {
                //为了解决文件名中文问题
                String urlStr = StringUtils.replace(URLEncoder.DEFAULT.encode(bo.getFileUrl(), Charset.defaultCharset()), "%3F", "?");
                log.info("水印url：{}", urlStr);
                // The URL was percent-encoded to cope with Chinese file names, and %3F was turned
                // back into ? so a query string keeps its separator.
                reader = new PdfReader(urlStr);
            }
            // out stays owned by the caller and is not closed here; setWatermark closes the
            // stamper, which finishes writing the PDF into out.
            PdfStamper stamper = new PdfStamper(reader, out);

            //设置水印信息
            PdfWaterMark.setWatermark(reader, stamper, bo);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * pdf文件添加水印
     *
     * @param distFile
     * @param bo
     */
    public final static void waterMarkWord(String distFile, WaterMarkBO bo) {
        // Same flow as the stream variant but writes to distFile. Missing parent directories are
        // created first, and the file stream is closed in finally whether stamping succeeds or
        // fails.
        OutputStream out = null;
        try {
            //判断文件夹是否存在
            File targetFile=new File(distFile);
            if(!targetFile.getParentFile().exists()){
                targetFile.getParentFile().mkdirs();
            }

            // 获取模板文件和图片信息
            PdfReader reader = null;
            if (bo.getInputStream() != null) {
                reader = new PdfReader(bo.getInputStream());
            } else {
                //为了解决文件名中文问题
                String urlStr = StringUtils.replace(URLEncoder.DEFAULT.encode(bo.getFileUrl(), Charset.defaultCharset()), "%3F", "?");
                log.info("水印url：{}", urlStr);
                reader = new PdfReader(urlStr);
            }
            // The file is opened only after the reader is built, so an unreadable source never
            // creates distFile itself.
            out = new FileOutputStream(distFile);
            PdfStamper stamper = new PdfStamper(reader, out);

            //设置水印信息
            PdfWaterMark.setWatermark(reader, stamper, bo);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Demo that stamps a remote PDF into memory, prints the byte count and saves the bytes to a
     * local file.
     */
    public static void main(String[] args) {
        String srcFile = "https://file-transfer.example/public/1237623562178285568/elephant/2023/04/12/168128430623925639.pdf";


        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        PdfUtil.waterMarkWord(
                baos,
                new WaterMarkBO("https://file-transfer.example/public/1237623562178285568/elephant/2023/04/12/168128430623925639.pdf",
                        "票易通"
                        , null, null, null)
        );

        System.out.println(baos.size());

        FileUtils.writeByte2File(baos.toByteArray(),"/Users/demo/Desktop","a.pdf");
    }

}
