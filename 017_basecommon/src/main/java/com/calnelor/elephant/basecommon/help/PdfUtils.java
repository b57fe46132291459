/*
 * Renders XHTML or XML input to PDF with Flying Saucer's ITextRenderer, using a CJK font taken
 * from the classpath. Each createPDF copies the font into a fresh temp folder from getTempFileName
 * and registers it. It then lays out the document, writes the PDF to the caller's stream, and in
 * finally closes that stream and deletes the font folder. The createTempPDF variants choose an
 * output path, open a stream on it and delegate to the matching createPDF, returning the path or
 * null. yPic is separate and stacks images vertically into a JPEG.
 */
package com.calnelor.elephant.basecommon.help;

import com.lowagie.text.DocumentException;

import java.awt.image.BufferedImage;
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

/**
 * pdf 转换工具类
 */
@Component
public class PdfUtils {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private FileTools fileTools;
    @Autowired
    protected ResourceLoader resourceLoader;

    /**
     * 创建pdf文件
     * @param file html 或xml文件
     * @return 生成的pdf文件的路径
     */
    public  String createTempPDF(File file){

        // A random UUID as the name keeps output paths distinct; the output folder is not removed
        // by createPDF, only the font folder is.
        String outputFile = fileTools.getTempFileName(UUID.randomUUID().toString(), ".pdf");
        // The boolean result is not checked; opening the FileOutputStream below is what fails if
        // the file cannot be written.
        fileTools.createFile(outputFile);
        try {

            // Ownership of the stream passes to createPDF, which closes it in its finally block.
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

        // Null covers every caught failure, so callers must check for it; runtime exceptions still
        // propagate.
        return null;

    }

    /**
     * 创建PDF文件
     * @param fileContent 文件内容
     * @param fileName pdf文件名
     * @return 生成的pdf文件路径
     */
    public  String createTempPDF(String fileContent, String fileName){

        // The caller's fileName is used both in the folder name and as the file's base name.
        String outputFile = fileTools.getTempFileName(fileName, ".pdf");
        fileTools.createFile(outputFile);
        try {

            OutputStream os = new FileOutputStream(outputFile);
            createPDF(fileContent, os);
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
     * 根据fs文件创建PDF文档
     * @param file
     * @param os
     * @throws IOException
     * @throws DocumentException
     */
    public  void createPDF(File file, OutputStream os) throws IOException, DocumentException {

        // The font copy gets its own timestamped tmpFontFile folder, so deleting its parent
        // afterwards removes only that folder.
        String fontFilePath = fileTools.getTempFileName("tmpFontFile", ".ttc");
        fileTools.createFile(fontFilePath);
        File fontFile = new File(fontFilePath);

        ITextRenderer render = buildiTextRenderer(fontFile);

        try {
            // A URL is passed rather than content, so relative references in the document resolve
            // against the file's location.
            render.setDocument(file.toURI().toURL().toString());
            // Layout must run before createPDF, which renders the laid-out pages.
            render.layout();



            //保存pdf到磁盘
            render.createPDF(os);

        } catch (DocumentException e) {
            // A DocumentException from rendering is logged here and rethrown. Exceptions from
            // setDocument or layout also reach the caller.
            logger.error("创建pdf文档失败！", e);
            throw e;
        } finally {
            // Cleanup errors are printed and not rethrown, so they do not replace the method's own
            // outcome.
            try {
                os.close();
                //删除临时文件夹
                FileUtils.deleteDirectory(new File(fontFile.getParent()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 以文件内容创建PDF文件
     * @param fileContent 文件内容
     * @param os
     * @throws IOException
     * @throws DocumentException
     */
    public  void createPDF(String fileContent, OutputStream os) throws IOException, DocumentException {

        // Same per-call temp font folder as the File variant, deleted again in finally.
        String fontFilePath = fileTools.getTempFileName("tmpFontFile", ".ttc");
        fileTools.createFile(fontFilePath);
        File fontFile = new File(fontFilePath);

        ITextRenderer render = buildiTextRenderer(fontFile);

        try {
            // The string is parsed as the document itself, so it must be well-formed XML or XHTML.
            render.setDocumentFromString(fileContent);
            render.layout();


            //保存pdf到磁盘
            render.createPDF(os);

        } catch (DocumentException e) {
            // The failure is logged here and rethrown, so createTempPDF logs it a second time and
            // returns null.
            logger.error("创建pdf文档失败！", e);
            throw e;
        } finally {
            try {
                os.close();
                //删除临时文件夹
                FileUtils.deleteDirectory(new File(fontFile.getParent()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 中转生成PDF方法
     * @param file
     * @return
     * @throws IOException
     * @throws DocumentException
     */
    private  ITextRenderer buildiTextRenderer(File file) throws DocumentException, IOException {
        // A new renderer per call means no renderer state is shared between conversions.
        ITextRenderer render = new ITextRenderer();
        ITextFontResolver fontResolver = render.getFontResolver();
        // The classpath font is copied to a real file because addFont takes a file path.
        InputStream is = getClass().getResourceAsStream("/pdftemplate/simsun.ttc");
        FileUtils.copyInputStreamToFile(is, file);

        // Identity-H encoding lets the renderer map Unicode text, such as Chinese characters, to
        // the font's glyphs; false requests that the font not be embedded.
        fontResolver.addFont(file.getAbsolutePath(), "Identity-H", false);

        return render;
    }

    /**
     * 创建pdf文件
     * @param file html 或xml文件
     * @return 生成的pdf文件的路径
     */
    public  String createTempPDF(File file, String fileExtension){

        // Here fileExtension is not used for the output, which is always ".pdf"; it is handed on
        // for the temp font file.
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

    /**
     * 根据fs文件创建PDF文档
     * @param file
     * @param os
     * @throws IOException
     * @throws DocumentException
     */
    public  void createPDF(File file, OutputStream os, String fileExtension) throws IOException, DocumentException {

        // fileExtension names the temp font copy and is expected to match the font type, such as
        // ".ttf" for the simhei.ttf resource used below.
        String fontFilePath = fileTools.getTempFileName("tmpFontFile", fileExtension);
        fileTools.createFile(fontFilePath);
        File fontFile = new File(fontFilePath);

        // This variant loads a different classpath font than the two-argument createPDF methods.
        ITextRenderer render = buildiTextRenderer(fontFile,"/template/simhei.ttf");

        try {
            render.setDocument(file.toURI().toURL().toString());
            render.layout();


            //保存pdf到磁盘
            render.createPDF(os);

        } catch (DocumentException e) {
            logger.error("创建pdf文档失败！", e);
            throw e;
        } finally {
            try {
                os.close();
                //删除临时文件夹
                FileUtils.deleteDirectory(new File(fontFile.getParent()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 中转生成PDF方法
     * @param file
     * @return
     * @throws IOException
     * @throws DocumentException
     */
    private  ITextRenderer buildiTextRenderer(File file, String path) throws DocumentException, IOException {
        ITextRenderer render = new ITextRenderer();
        ITextFontResolver fontResolver = render.getFontResolver();
        // The path is resolved from the classpath root when it starts with "/", as both callers'
        // paths do.
        InputStream is = getClass().getResourceAsStream(path);
        FileUtils.copyInputStreamToFile(is, file);

        fontResolver.addFont(file.getAbsolutePath(), "Identity-H", false);

        return render;
    }

    public  static void yPic(List<BufferedImage> piclist,String outPath) {// 纵向处理图片
        // A null or empty list prints a message and returns without writing any file.
        if (piclist == null || piclist.size() <= 0) {
            System.out.println("图片数组为空!");
            return;
        }
        // One column with one row per image; the nested loops below fill this grid row by row.
        int rows = piclist.size();
        int cols = 1;
        int chunks = rows * cols;
        int chunkWidth, chunkHeight;
        int type;
        try {
            BufferedImage[] buffImages = new BufferedImage[chunks];
            for (int i = 0; i < piclist.size(); i++) {
                buffImages[i] = piclist.get(i);
            }
            // TYPE_INT_RGB carries no alpha channel, which suits the JPEG output.
            type = BufferedImage.TYPE_INT_RGB;
            // Canvas size comes from the first image only; three 800×600 images give an 800×1800
            // canvas, and images of other sizes are still placed at 600-pixel steps.
            chunkWidth = buffImages[0].getWidth();
            chunkHeight = buffImages[0].getHeight();

            // 设置最终画布
            BufferedImage finalImg = new BufferedImage(chunkWidth * cols, chunkHeight * rows, type);

            int num = 0;
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    // num walks buffImages in row order, placing image i at x 0, y chunkHeight *
                    // i.
                    finalImg.createGraphics().drawImage(buffImages[num], chunkWidth * j, chunkHeight * i, null);
                    num++;
                }
            }
            System.out.println("Image concatenated.....");
            File outFile = new File(outPath);
            // 输出成Jpeg
            ImageIO.write(finalImg, "jpg", outFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
