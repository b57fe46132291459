// Stand-in for the document server's rendering (PDF and OFD to page images, PDF text): PDF pages are
// rendered through pdfbox; an OFD page is drawn plainly from its text objects. The images are written to
// the files folder this program serves under /files/.
package stubs.outside;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@Component
public class PageImages {

    /** Pixels per millimetre an OFD page is drawn at. */
    private static final double OFD_SCALE = 4;

    @Value("${outside.files-dir}")
    private File filesDir;

    /** The bytes at a URL (http, https or file). */
    public byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Each page of the PDF as a PNG; the URLs they are served at under the server address. */
    public List<String> pdfPages(byte[] pdf, String server, String name) throws IOException {
        return pdfPages(pdf, server, name, "png");
    }

    /** Each page of the PDF as an image of the format (an ImageIO name: png, jpg, bmp, gif). */
    public List<String> pdfPages(byte[] pdf, String server, String name, String format) throws IOException {
        List<String> urls = new ArrayList<>();
        try (PDDocument document = PDDocument.load(pdf)) {
            PDFRenderer renderer = new PDFRenderer(document);
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                urls.add(write(renderer.renderImageWithDPI(i, 100), server, name + "-" + (i + 1), format));
            }
        }
        return urls;
    }

    public int pdfPageCount(byte[] pdf) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            return document.getNumberOfPages();
        }
    }

    public String pdfText(byte[] pdf) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(document).trim();
        }
    }

    /**
     * The first page of an OFD (a ZIP of XML parts) as a PNG: a white page of the document's page size
     * with the text of each text object at its place. Other objects are left out.
     */
    public String ofdPage(byte[] ofd, String server, String name) throws Exception {
        Map<String, byte[]> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ofd))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                parts.put(entry.getName().replaceFirst("^/", ""), zip.readAllBytes());
            }
        }
        Element docBody = first(xml(parts, "OFD.xml"), "DocRoot");
        String docRoot = docBody.getTextContent().trim().replaceFirst("^/", "");
        String docDir = docRoot.contains("/") ? docRoot.substring(0, docRoot.lastIndexOf('/') + 1) : "";
        Document document = xml(parts, docRoot);
        double[] box = numbers(first(document, "PhysicalBox").getTextContent());
        String pageLoc = ((Element) document.getElementsByTagNameNS("*", "Page").item(0)).getAttribute("BaseLoc");
        Document page = xml(parts, docDir + pageLoc.replaceFirst("^/", ""));

        BufferedImage image = new BufferedImage((int) (box[2] * OFD_SCALE), (int) (box[3] * OFD_SCALE), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        NodeList texts = page.getElementsByTagNameNS("*", "TextObject");
        for (int i = 0; i < texts.getLength(); i++) {
            Element text = (Element) texts.item(i);
            double[] boundary = numbers(text.getAttribute("Boundary"));
            String size = text.getAttribute("Size");
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, (int) Math.max(1, (size.isEmpty() ? 3.5 : Double.parseDouble(size)) * OFD_SCALE)));
            NodeList codes = text.getElementsByTagNameNS("*", "TextCode");
            for (int j = 0; j < codes.getLength(); j++) {
                Element code = (Element) codes.item(j);
                double x = boundary[0] + Double.parseDouble(code.getAttribute("X").isEmpty() ? "0" : code.getAttribute("X"));
                double y = boundary[1] + Double.parseDouble(code.getAttribute("Y").isEmpty() ? "0" : code.getAttribute("Y"));
                g.drawString(code.getTextContent(), (float) (x * OFD_SCALE), (float) (y * OFD_SCALE));
            }
        }
        g.dispose();
        return write(image, server, name, "png");
    }

    private String write(BufferedImage image, String server, String name, String format) throws IOException {
        filesDir.mkdirs();
        if (!ImageIO.write(image, format, new File(filesDir, name + "." + format))) {
            throw new IOException("no image writer for " + format);
        }
        return server + "/files/" + name + "." + format;
    }

    private static Document xml(Map<String, byte[]> parts, String name) throws Exception {
        byte[] part = parts.get(name);
        if (part == null) {
            throw new IOException("OFD part missing: " + name);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(part));
    }

    private static Element first(Document document, String localName) throws IOException {
        NodeList found = document.getElementsByTagNameNS("*", localName);
        if (found.getLength() == 0) {
            throw new IOException("OFD element missing: " + localName);
        }
        return (Element) found.item(0);
    }

    private static double[] numbers(String text) {
        String[] parts = text.trim().split("\\s+");
        double[] numbers = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Double.parseDouble(parts[i]);
        }
        return numbers;
    }
}
