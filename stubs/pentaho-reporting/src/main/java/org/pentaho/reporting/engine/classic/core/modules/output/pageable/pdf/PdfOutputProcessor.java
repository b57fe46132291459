/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf;

import java.io.IOException;
import java.io.OutputStream;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.ReportProcessingException;
import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessor;
import org.xhtmlrenderer.css.value.FontSpecification;
import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.render.FSFont;

/**
 * Lays the filled page out in PDF pages (Flying Saucer) and writes them to the stream.
 */
public class PdfOutputProcessor implements OutputProcessor {

    /** The CJK font (Debian's fonts-wqy-microhei, its first face) and the family it is known by on the page. */
    static final String CJK_FONT = "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc,0";
    static final String CJK_FAMILY = "WenQuanYi Micro Hei";

    private final OutputStream outputStream;

    public PdfOutputProcessor(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void processContent(MasterReport report, String page) throws ReportProcessingException {
        try {
            ITextRenderer renderer = new ITextRenderer();
            renderer.getSharedContext().setFontResolver(new CjkFontResolver(renderer.getSharedContext()));
            renderer.setDocumentFromString(report.getBundle().inlineEntries(page));
            renderer.layout();
            renderer.createPDF(outputStream);
        } catch (Exception e) {
            throw new ReportProcessingException("cannot lay out the report as PDF: " + e.getMessage(), e);
        }
    }

    /**
     * The CJK font for text of any font-family: the base fonts (Helvetica, Courier, Times) have no Chinese glyphs
     * and Flying Saucer sets a run of text in one font.
     */
    private static class CjkFontResolver extends ITextFontResolver {

        CjkFontResolver(SharedContext context) throws DocumentException, IOException {
            super(context);
            addFont(CJK_FONT, CJK_FAMILY, BaseFont.IDENTITY_H, BaseFont.EMBEDDED, null);
        }

        @Override
        public FSFont resolveFont(SharedContext context, FontSpecification spec) {
            // Every font-family becomes the CJK family, keeping size, weight, style and variant.
            // The library's PDF output keeps the fonts the report names.
            FontSpecification cjk = new FontSpecification();
            cjk.size = spec.size;
            cjk.fontWeight = spec.fontWeight;
            cjk.fontStyle = spec.fontStyle;
            cjk.variant = spec.variant;
            cjk.families = new String[] {CJK_FAMILY};
            return super.resolveFont(context, cjk);
        }
    }
}
