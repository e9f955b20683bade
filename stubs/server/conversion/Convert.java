package conversion;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.sl.usermodel.GroupShape;
import org.apache.poi.sl.usermodel.Shape;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.SlideShowFactory;
import org.apache.poi.sl.usermodel.TableCell;
import org.apache.poi.sl.usermodel.TableShape;
import org.apache.poi.sl.usermodel.TextShape;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

import javax.imageio.ImageIO;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The document work behind {@link ConversionServer}: each method takes uploaded bytes and returns
 * the result file's bytes. Documents are written to PDF with OpenPDF; PDFs are read, rendered,
 * split, encrypted and stamped with PDFBox; Office files are read and written with Apache POI.
 */
final class Convert {
    private Convert() {
    }

    /** A Unicode font when the system has DejaVu Sans, otherwise Helvetica (Latin-1 text only). */
    private static final BaseFont BASE_FONT = loadFont();

    private static BaseFont loadFont() {
        String ttf = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
        try {
            return new File(ttf).isFile() ? BaseFont.createFont(ttf, BaseFont.IDENTITY_H, BaseFont.EMBEDDED) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Font font(float size) {
        return BASE_FONT != null ? new Font(BASE_FONT, size) : new Font(Font.HELVETICA, size);
    }

    // ---------------------------------------------------------------- to PDF (OpenPDF)

    private interface Content {
        void write(Document doc, PdfWriter writer) throws Exception;
    }

    /** Builds a PDF; Title/Author/Subject/Keywords from {@code meta} are set when not empty. */
    private static byte[] pdf(Rectangle size, Map<String, String> meta, Content content) throws Exception {
        Document doc = new Document(size, 36, 36, 36, 36);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfWriter writer = PdfWriter.getInstance(doc, out);
        String v;
        if (!(v = meta.getOrDefault("Title", "")).isEmpty()) doc.addTitle(v);
        if (!(v = meta.getOrDefault("Author", "")).isEmpty()) doc.addAuthor(v);
        if (!(v = meta.getOrDefault("Subject", "")).isEmpty()) doc.addSubject(v);
        if (!(v = meta.getOrDefault("Keywords", "")).isEmpty()) doc.addKeywords(v);
        doc.open();
        content.write(doc, writer);
        if (writer.getPageNumber() == 1) writer.setPageEmpty(false); // an empty input still gives one (blank) page
        doc.close();
        return out.toByteArray();
    }

    private static Paragraph para(String line, float size) {
        return new Paragraph(line.isEmpty() ? " " : line, font(size));
    }

    /** Starts a new page even when the current one is empty, and keeps the new one if nothing is written on it (one page per slide / image). */
    private static void nextPage(Document doc, PdfWriter writer) {
        writer.setPageEmpty(false);
        doc.newPage();
        writer.setPageEmpty(false);
    }

    /** .doc (HWPF) or .docx (XWPF): a paragraph per line of the document's text. */
    static byte[] wordToPdf(byte[] in, Map<String, String> meta) throws Exception {
        InputStream s = new ByteArrayInputStream(in);
        String text;
        if (FileMagic.valueOf(s) == FileMagic.OLE2) {
            try (WordExtractor x = new WordExtractor(s)) {
                text = x.getText();
            }
        } else {
            try (XWPFWordExtractor x = new XWPFWordExtractor(new XWPFDocument(s))) {
                text = x.getText();
            }
        }
        return pdf(PageSize.A4, meta, (doc, w) -> {
            for (String line : lines(text)) doc.add(para(line, 11));
        });
    }

    /** .xls/.xlsx: every sheet as a titled table with grid lines, each cell's formatted text. */
    static byte[] excelToPdf(byte[] in, Map<String, String> meta) throws Exception {
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(in))) {
            DataFormatter fmt = new DataFormatter();
            FormulaEvaluator eval = wb.getCreationHelper().createFormulaEvaluator();
            return pdf(PageSize.A4, meta, (doc, w) -> {
                for (Sheet sheet : wb) {
                    if (wb.getSheetIndex(sheet) > 0) doc.newPage();
                    doc.add(new Paragraph(sheet.getSheetName(), font(13)));
                    int cols = 0;
                    for (Row row : sheet) cols = Math.max(cols, row.getLastCellNum());
                    if (cols <= 0) continue;
                    PdfPTable table = new PdfPTable(cols); // default cell borders = the grid lines
                    table.setWidthPercentage(100);
                    table.setSpacingBefore(6);
                    table.getDefaultCell().setMinimumHeight(14); // empty rows keep their height
                    for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                        Row row = sheet.getRow(r);
                        for (int c = 0; c < cols; c++) {
                            Cell cell = row == null ? null : row.getCell(c);
                            table.addCell(new Phrase(cell == null ? "" : cellText(fmt, eval, cell), font(9)));
                        }
                    }
                    doc.add(table);
                }
            });
        }
    }

    private static String cellText(DataFormatter fmt, FormulaEvaluator eval, Cell cell) {
        try {
            return fmt.formatCellValue(cell, eval);
        } catch (RuntimeException e) { // a formula POI cannot evaluate: show the formula
            return fmt.formatCellValue(cell);
        }
    }

    /** .ppt/.pptx: one page per slide (the slide's size), holding the text of its shapes. */
    static byte[] pptToPdf(byte[] in) throws Exception {
        try (SlideShow<?, ?> show = SlideShowFactory.create(new ByteArrayInputStream(in))) {
            Dimension d = show.getPageSize();
            return pdf(new Rectangle(d.width, d.height), Map.of(), (doc, w) -> {
                for (int i = 0; i < show.getSlides().size(); i++) {
                    if (i > 0) nextPage(doc, w);
                    List<String> text = new ArrayList<>();
                    shapeText(show.getSlides().get(i).getShapes(), text);
                    for (String line : text) doc.add(para(line, 14));
                }
            });
        }
    }

    private static void shapeText(List<? extends Shape<?, ?>> shapes, List<String> out) {
        for (Shape<?, ?> shape : shapes) {
            if (shape instanceof TextShape) {
                out.addAll(lines(((TextShape<?, ?>) shape).getText()));
            } else if (shape instanceof GroupShape) {
                shapeText(((GroupShape<?, ?>) shape).getShapes(), out);
            } else if (shape instanceof TableShape) {
                TableShape<?, ?> table = (TableShape<?, ?>) shape;
                for (int r = 0; r < table.getNumberOfRows(); r++) {
                    List<String> cells = new ArrayList<>();
                    for (int c = 0; c < table.getNumberOfColumns(); c++) {
                        TableCell<?, ?> cell = table.getCell(r, c);
                        cells.add(cell == null || cell.getText() == null ? "" : cell.getText().trim());
                    }
                    out.add(String.join(" | ", cells));
                }
            }
        }
    }

    /** Images (any type OpenPDF reads), one per A4 page, natural size unless larger than the page's 36 pt margins. */
    static byte[] imagesToPdf(List<byte[]> images, Map<String, String> meta) throws Exception {
        return pdf(PageSize.A4, meta, (doc, w) -> {
            for (int i = 0; i < images.size(); i++) {
                if (i > 0) nextPage(doc, w);
                Image img = Image.getInstance(images.get(i));
                float maxW = doc.right() - doc.left(), maxH = doc.top() - doc.bottom();
                if (img.getScaledWidth() > maxW || img.getScaledHeight() > maxH) img.scaleToFit(maxW, maxH);
                doc.add(img);
            }
        });
    }

    // ---------------------------------------------------------------- PDF in (PDFBox)

    /** Loads a PDF that opens without a password; any owner-only restrictions are dropped on save. */
    static PDDocument load(byte[] in) throws IOException {
        PDDocument doc = Loader.loadPDF(in);
        doc.setAllSecurityToBeRemoved(true);
        return doc;
    }

    static byte[] save(PDDocument doc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        return out.toByteArray();
    }

    static int pageCount(byte[] pdf) throws IOException {
        try (PDDocument doc = load(pdf)) {
            return doc.getNumberOfPages();
        }
    }

    /** Pages from..to, 1-based and inclusive. */
    static byte[] split(byte[] pdf, int from, int to) throws IOException {
        try (PDDocument src = load(pdf); PDDocument dst = new PDDocument()) {
            if (from < 1 || to < from || to > src.getNumberOfPages())
                throw new IllegalArgumentException("Page range " + from + "-" + to + " is outside 1-" + src.getNumberOfPages());
            for (int p = from; p <= to; p++) dst.importPage(src.getPage(p - 1));
            return save(dst);
        }
    }

    /** The text of each page, as lines. */
    static List<List<String>> pageLines(byte[] pdf) throws IOException {
        try (PDDocument doc = load(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper();
            List<List<String>> pages = new ArrayList<>();
            for (int p = 1; p <= doc.getNumberOfPages(); p++) {
                stripper.setStartPage(p);
                stripper.setEndPage(p);
                pages.add(lines(stripper.getText(doc)));
            }
            return pages;
        }
    }

    /** Lines of a text without trailing blank lines and without characters XML cannot hold. */
    private static List<String> lines(String text) {
        String t = text.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "").replaceAll("\\s+$", "");
        return t.isEmpty() ? List.of() : List.of(t.split("\\R"));
    }

    /** .docx: a paragraph per text line; each PDF page starts on a new page. */
    static byte[] pdfToDocx(byte[] pdf) throws IOException {
        List<List<String>> pages = pageLines(pdf);
        try (XWPFDocument docx = new XWPFDocument()) {
            for (int p = 0; p < pages.size(); p++) {
                List<String> lines = pages.get(p).isEmpty() ? List.of("") : pages.get(p);
                for (int i = 0; i < lines.size(); i++) {
                    XWPFParagraph para = docx.createParagraph();
                    if (p > 0 && i == 0) para.setPageBreak(true);
                    para.createRun().setText(lines.get(i));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            docx.write(out);
            return out.toByteArray();
        }
    }

    /** .xlsx: one sheet, a row (column A) for each text line, pages in order. */
    static byte[] pdfToXlsx(byte[] pdf) throws IOException {
        List<List<String>> pages = pageLines(pdf);
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFSheet sheet = wb.createSheet("PDF");
            sheet.setColumnWidth(0, 100 * 256);
            int r = 0;
            for (List<String> page : pages)
                for (String line : page) sheet.createRow(r++).createCell(0).setCellValue(line);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            return out.toByteArray();
        }
    }

    /** .pptx: a slide for each page, one text box holding the page's lines. */
    static byte[] pdfToPptx(byte[] pdf) throws IOException {
        List<List<String>> pages = pageLines(pdf);
        try (XMLSlideShow pptx = new XMLSlideShow()) {
            Dimension d = pptx.getPageSize();
            for (List<String> page : pages) {
                XSLFTextBox box = pptx.createSlide().createTextBox();
                box.setAnchor(new Rectangle2D.Double(20, 20, d.width - 40, d.height - 40));
                box.setTextAutofit(TextShape.TextAutofit.NORMAL);
                box.clearText();
                for (String line : page) box.addNewTextParagraph().addNewTextRun().setText(line);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pptx.write(out);
            return out.toByteArray();
        }
    }

    /** One page (0-based) as a 150 dpi JPEG, or null when there is no such page. */
    static byte[] pageJpeg(byte[] pdf, int index) throws IOException {
        try (PDDocument doc = load(pdf)) {
            if (index < 0 || index >= doc.getNumberOfPages()) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new PDFRenderer(doc).renderImageWithDPI(index, 150, ImageType.RGB), "jpg", out);
            return out.toByteArray();
        }
    }

    /** Encrypts (AES-128) with {@code password} as the open (user) password; the owner password is the same. */
    static byte[] protect(byte[] pdf, String password) throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            StandardProtectionPolicy policy = new StandardProtectionPolicy(password, password, new AccessPermission());
            policy.setEncryptionKeyLength(128);
            doc.protect(policy);
            return save(doc);
        }
    }

    /**
     * Opens with {@code password} and saves without encryption. A PDF that has no encryption is
     * returned unchanged. Throws InvalidPasswordException when the password does not open it.
     */
    static byte[] unlock(byte[] pdf, String password) throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdf, password)) {
            if (!doc.isEncrypted()) return pdf;
            doc.setAllSecurityToBeRemoved(true);
            return save(doc);
        }
    }

    /** A zip with one root entry. */
    static byte[] zip(String entryName, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(data);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /**
     * Draws {@code image} on one page (interpretation documented in ConversionServer): top-left
     * corner at (x, y) points from the page's top-left, fitted into a w x h point box keeping its
     * aspect ratio; {@code page} is 1-based, past the end means the last page.
     */
    static PDDocument stamp(PDDocument doc, byte[] image, float x, float y, float w, float h, int page) throws IOException {
        PDPage target = doc.getPage(Math.max(1, Math.min(page, doc.getNumberOfPages())) - 1);
        PDImageXObject img = PDImageXObject.createFromByteArray(doc, image, "signature");
        float scale = Math.min(w / img.getWidth(), h / img.getHeight());
        float dw = img.getWidth() * scale, dh = img.getHeight() * scale;
        PDRectangle box = target.getCropBox();
        try (PDPageContentStream cs = new PDPageContentStream(doc, target, PDPageContentStream.AppendMode.APPEND, true, true)) {
            cs.drawImage(img, box.getLowerLeftX() + x, box.getUpperRightY() - y - dh, dw, dh);
        }
        return doc;
    }
}
