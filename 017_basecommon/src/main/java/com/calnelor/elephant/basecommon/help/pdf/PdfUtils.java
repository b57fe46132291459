/*
 * Renders XHTML, from a file or a string, into PDF with the Flying Saucer ITextRenderer. Each
 * render first copies a bundled font from the classpath into a temp file made by FileTools,
 * registers that copy, lays out and writes the document, then closes the output stream and deletes
 * the temp font's folder. The createTempPDF methods wrap this to write into a new temp file and
 * return its path. Two static helpers stand apart: one stacks images vertically into a JPEG, and
 * one renders a string into an in-memory PDF.
 */
package com.calnelor.elephant.basecommon.help.pdf;

import com.lowagie.text.DocumentException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;
import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.pdf.ITextRenderer;

@Component("pdfPdfUtils")
public class PdfUtils {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private FileTools fileTools;
    @Autowired
    protected ResourceLoader resourceLoader;
    /**
     * 根据源文件生成PDF文件
     *
     * @param file     源文件
     */
    public String createTempPDF(File file) {
        // The boolean from createFile is not checked; FileOutputStream creates or truncates the
        // file either way. The stream is closed inside createPDF, and the folder holding the PDF
        // is left on disk for the caller. The caller receives its path, or null if any step
        // failed.
        String outputFile = fileTools.getTempFileName(UUID.randomUUID().toString(), ".pdf");
        fileTools.createFile(outputFile);
        try {
            OutputStream os = new FileOutputStream(outputFile);
            createPDF(file, os);
            return outputFile;
        } catch (FileNotFoundException e) {
            logger.error("文件不存在！", e);
        } catch (DocumentException e) {
            logger.error("生成pdf文件失败！", e);
        } catch (IOException e) {
            logger.error("生成PDF文件失败！", e);
        }
        return null;
    }

    /**
     * Renders the given file to os using the simsun.ttc resource. Once rendering starts, os is
     * closed in the finally block, so callers cannot write to it afterwards. The font copy is only
     * needed during this call.
     */
    public void createPDF(File file, OutputStream os) throws IOException, DocumentException {
        String fontFilePath = fileTools.getTempFileName("tmpFontFile", ".ttc");
        fileTools.createFile(fontFilePath);
        File fontFile = new File(fontFilePath);
        ITextRenderer render = buildiTextRenderer(fontFile);
        try {
            // Passing the file as a URL string gives the renderer a base location for resolving
            // relative references in the document.
            render.setDocument(file.toURI().toURL().toString());
            render.layout();
            render.createPDF(os);
        } catch (DocumentException e) {
            logger.error("创建pdf文档失败！", e);
            throw e;
        } finally {
            try {
                os.close();
                // Removes the whole timestamped folder created for the font copy, not just the
                // file. An IOException here is only printed, so it does not replace a
                // DocumentException already being rethrown.
                FileUtils.deleteDirectory(new File(fontFile.getParent()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据文件内容生成PDF文件
     *
     * @param os 输出流
     */
    public void createPDF(String fileContent, OutputStream os, String fileExtension) throws IOException, DocumentException {
        // Same flow as createPDF(File, OutputStream), but the markup comes from the string and the
        // font from simhei.ttf. fileExtension only sets the suffix of the temp font copy.
        String fontFilePath = fileTools.getTempFileName("tmpFontFile", fileExtension);
        fileTools.createFile(fontFilePath);
        File fontFile = new File(fontFilePath);
        ITextRenderer render = buildiTextRenderer(fontFile, "/template/simhei.ttf");
        try {
            render.setDocumentFromString(fileContent);
            render.layout();
            render.createPDF(os);
        } catch (DocumentException e) {
            logger.error("创建pdf文档失败！", e);
            throw e;
        } finally {
            try {
                os.close();
                FileUtils.deleteDirectory(new File(fontFile.getParent()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The font is registered from a filesystem path, so the classpath resource is first copied
     * over the empty file createFile made. That copy must stay on disk until rendering ends, which
     * is why callers delete its folder only in their finally blocks.
     */
    private ITextRenderer buildiTextRenderer(File file) throws DocumentException, IOException {
        ITextRenderer render = new ITextRenderer();
        ITextFontResolver fontResolver = render.getFontResolver();
        InputStream is = getClass().getResourceAsStream("/template/simsun.ttc");
        //先将字体文件转存成文件
        FileUtils.copyInputStreamToFile(is, file);
        fontResolver.addFont(file.getAbsolutePath(), "Identity-H", false);
        return render;
    }

    /**
     * 根据源文件生成PDF文件
     *
     * @param file     html文件
     */
    public String createTempPDF(File file, String fileExtension) {
        // Like createTempPDF(File), but it renders with the simhei.ttf font through the
        // three-argument createPDF. fileExtension names the temp font copy, while the output
        // always ends in .pdf.
        String outputFile = fileTools.getTempFileName(UUID.randomUUID().toString(), ".pdf");
        fileTools.createFile(outputFile);
        try {
            OutputStream os = new FileOutputStream(outputFile);
            createPDF(file, os, fileExtension);
            return outputFile;
        } catch (FileNotFoundException e) {
            logger.error("文件不存在！", e);
        } catch (DocumentException e) {
            logger.error("生成pdf文件失败！", e);
        } catch (IOException e) {
            logger.error("生成PDF文件失败！", e);
        }
        return null;
    }

    public void createPDF(File file, OutputStream os, String fileExtension) throws IOException, DocumentException {
        String fontFilePath = fileTools.getTempFileName("tmpFontFile", fileExtension);
        fileTools.createFile(fontFilePath);
        File fontFile = new File(fontFilePath);
        ITextRenderer render = buildiTextRenderer(fontFile, "/template/simhei.ttf");
        try {
            render.setDocument(file.toURI().toURL().toString());
            render.layout();
            render.createPDF(os);
        } catch (DocumentException e) {
            logger.error("创建pdf文档失败！", e);
            throw e;
        } finally {
            try {
                os.close();
                FileUtils.deleteDirectory(new File(fontFile.getParent()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as the one-argument builder, with the classpath font path supplied by the caller.
     */
    private ITextRenderer buildiTextRenderer(File file, String path) throws DocumentException, IOException {
        ITextRenderer render = new ITextRenderer();
        ITextFontResolver fontResolver = render.getFontResolver();
        InputStream is = getClass().getResourceAsStream(path);
        //先将字体文件转存成文件
        FileUtils.copyInputStreamToFile(is, file);
        fontResolver.addFont(file.getAbsolutePath(), "Identity-H", false);
        return render;
    }

    /**
     * 将list里面的图片，从上到下拼接起来(效果图是竖向的)
     *
     * @param piclist 要拼接的图片列表
     * @param os      输出流
     */
    public static void yPic(List<BufferedImage> piclist, OutputStream os) {

        // A null or empty list writes nothing and leaves os untouched.
        if (piclist == null || piclist.size() <= 0) {
            System.out.println("图片数组为空!");
            return;
        }
        int rows = piclist.size();
        int cols = 1;
        try {
            BufferedImage[] buffImages = new BufferedImage[piclist.size()];
            for (int i = 0; i < piclist.size(); i++) {
                buffImages[i] = piclist.get(i);
            }
            // Every tile uses the first image's size, on an RGB canvas the JPEG writer takes. Larger
            // images are clipped and smaller ones leave gaps.
            int type = BufferedImage.TYPE_INT_RGB;
            int chunkWidth = buffImages[0].getWidth();
            int chunkHeight = buffImages[0].getHeight();
            //从上到下拼成一个文件
            BufferedImage finalImg = new BufferedImage(chunkWidth * cols, chunkHeight * rows, type);
            int num = 0;
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    // num walks buffImages in list order; with cols fixed at 1 it always equals i.
                    finalImg.createGraphics().drawImage(buffImages[num], chunkWidth * j, chunkHeight * i, null);
                    num++;
                }
            }
            System.out.println("Image concatenated.....");
            // Encodes the canvas as JPEG without closing os, so the stream stays with the caller.
            // Any exception in drawing or encoding is only printed.
            ImageIO.write(finalImg, "jpg", os);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the markup into an in-memory PDF. A font that fails to register is only printed, and
     * rendering continues without it. A DocumentException while writing makes the method return
     * null.
     */
    public static ByteArrayOutputStream createPdf(String content) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ITextRenderer render = new ITextRenderer();
        ITextFontResolver fontResolver = render.getFontResolver();
        //设置支持中文的字体
        try {
            fontResolver.addFont("/template/simhei.ttf", "Identity-H", false);
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        render.setDocumentFromString(content);
        render.layout();
        try {
            render.createPDF(outStream);
            return outStream;
        } catch (DocumentException e2) {
            e2.printStackTrace();
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so the returned stream still
                // holds the PDF bytes.
                outStream.close();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
        return null;
    }
}
