/*
 * Runs the nup_pdf and size_pdf command-line tools end to end through their main methods. Each
 * test builds input PDFs with the com.lowagie library in a temporary folder, calls main with an
 * argument array, then reopens the result with PdfReader to check the sheet count, sheet size or
 * label text, or inspects the captured console text. System.out and System.err are swapped for
 * in-memory buffers before each test and put back after it. Repeated main calls within one test
 * write to the same outPath, so each read sees the latest run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs nup_pdf and size_pdf through main, as a user does, on PDFs made here. */
public class PdfToolsTest {

    /**
     * A fresh folder is created before each test and deleted after it, so out.pdf never exists
     * when a test starts, which the existence check after the rejected page count relies on.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * These are read when JUnit creates the instance for a test, before captureOutput runs, so
     * restoreOutput puts back the streams that were in place beforehand.
     */
    private final PrintStream realOut = System.out;
    private final PrintStream realErr = System.err;
    private ByteArrayOutputStream out;
    private ByteArrayOutputStream err;

    @Before
    public void captureOutput() {
        out = new ByteArrayOutputStream();
        err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(realOut);
        System.setErr(realErr);
    }

    /** Writes a PDF of the given number of pages, each of the given size and labelled "page k". */
    private String makePdf(int pages, Rectangle size) throws Exception {
        File file = folder.newFile();
        Document document = new Document(size);
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (int k = 1; k <= pages; k++) {
            // The first newPage finds an empty page and adds nothing, so the file ends up with
            // exactly the requested number of pages.
            document.newPage();
            document.add(new Paragraph("page " + k));
        }
        // Closing writes out the file, which must happen before any reader opens it.
        document.close();
        return file.getPath();
    }

    private String outPath() {
        return new File(folder.getRoot(), "out.pdf").getPath();
    }

    private static String content(PdfReader reader, int sheet) throws Exception {
        // ISO-8859-1 maps each byte to one char, so a raw content stream can be searched for
        // literal string operands such as "(- 3 -)".
        return new String(reader.getPageContent(sheet), "ISO-8859-1");
    }

    private static void assertSize(PdfReader reader, int sheet, float width, float height) {
        // The rotated size reports the width and height as the page is shown. The 0.5 tolerance
        // absorbs float rounding against A4's 595 by 842 points.
        Rectangle size = reader.getPageSizeWithRotation(sheet);
        assertEquals(width, size.width(), 0.5f);
        assertEquals(height, size.height(), 0.5f);
    }

    @Test
    public void nUpFillsA4SheetsAndTurnsTwoUpToLandscape() throws Exception {
        String in = makePdf(5, PageSize.A4);
        // Five pages at four per sheet need two sheets, and both stay A4 portrait.
        nup_pdf.main(new String[] {in, outPath(), "4", "-b", "-m", "10", "-s", "5"});
        PdfReader reader = new PdfReader(outPath());
        assertEquals(2, reader.getNumberOfPages());
        assertSize(reader, 1, 595, 842);
        assertSize(reader, 2, 595, 842);

        // At two per sheet, five pages need three sheets, turned landscape to 842 by 595. The
        // empty stderr covers both runs.
        nup_pdf.main(new String[] {in, outPath(), "2"});
        reader = new PdfReader(outPath());
        assertEquals(3, reader.getNumberOfPages());
        assertSize(reader, 1, 842, 595);
        assertEquals("", err.toString());
    }

    @Test
    public void bookletPlacesPagesInFoldingOrderWithBlankSlots() throws Exception {
        // Each placed slot prints a "Processed page" line. The expected slot list records which
        // booklet positions receive a source page; the rest stay blank.
        nup_pdf.main(new String[] {makePdf(5, PageSize.A4), outPath(), "2", "-k", "1", "-pform", "- p -"});
        List<String> slots = new ArrayList<>();
        for (String line : out.toString().split("\\R"))
            if (line.startsWith("Processed page "))
                slots.add(line.substring("Processed page ".length()));
        assertEquals(List.of("2", "3", "6", "7", "8"), slots);

        PdfReader reader = new PdfReader(outPath());
        assertEquals(4, reader.getNumberOfPages());
        // Row s lists the source page labels expected on sheet s. With the "- p -" format, page
        // 4's label is drawn as the string "- 4 -".
        String[][] labels = {{"1"}, {"2"}, {"3"}, {"4", "5"}};
        for (int sheet = 1; sheet <= 4; sheet++) {
            String sheetContent = content(reader, sheet);
            List<String> found = new ArrayList<>();
            for (int page = 1; page <= 5; page++)
                if (sheetContent.contains("(- " + page + " -)"))
                    found.add(String.valueOf(page));
            assertArrayEquals("sheet " + sheet, labels[sheet - 1], found.toArray());
        }
    }

    @Test
    public void pageLabelsUseOffsetAndSkipPagesUpToImplementOffset() throws Exception {
        String in = makePdf(4, PageSize.A4);
        // An offset of 10 labels page 1 as 11 and page 4 as 14.
        nup_pdf.main(new String[] {in, outPath(), "4", "-pform", "- p -", "-po", "10"});
        String sheet = content(new PdfReader(outPath()), 1);
        assertTrue(sheet.contains("(- 11 -)"));
        assertTrue(sheet.contains("(- 14 -)"));

        // With -pi 2, labels 11 and 12 disappear while 13 remains.
        nup_pdf.main(new String[] {in, outPath(), "4", "-pform", "- p -", "-po", "10", "-pi", "2"});
        sheet = content(new PdfReader(outPath()), 1);
        assertFalse(sheet.contains("(- 11 -)"));
        assertFalse(sheet.contains("(- 12 -)"));
        assertTrue(sheet.contains("(- 13 -)"));
    }

    @Test
    public void nUpReportsUsageBadCountAndBadMargin() throws Exception {
        // Two arguments are fewer than the required three, so only the usage text is printed.
        nup_pdf.main(new String[] {"a.pdf", "b.pdf"});
        assertTrue(err.toString().startsWith("Usage: java nup_pdf <infile> <outfile> <pages> [options]"));

        err.reset();
        String in = makePdf(2, PageSize.A4);
        // Six is not of the form 2^n * x^2: x=1 needs 2^n = 6, and x=2 needs 2^n = 1.5. The
        // exception is printed and no output file is written.
        nup_pdf.main(new String[] {in, outPath(), "6"});
        assertTrue(err.toString().startsWith(
                "com.lowagie.text.DocumentException: The number of pages must be a result of f(x,n)=2^n * x^2"));
        assertFalse(new File(outPath()).exists());

        // The bad margin is reported on stdout and dropped, and two pages at two-up still give one
        // sheet.
        nup_pdf.main(new String[] {in, outPath(), "2", "-m", "abc"});
        assertTrue(out.toString().contains("abc is not a number! Margin ignored!"));
        assertEquals(1, new PdfReader(outPath()).getNumberOfPages());
    }

    @Test
    public void sizeReportsLandscapePageAndFallsBackToPageOne() throws Exception {
        String in = makePdf(1, PageSize.A4.rotate());
        // The file has one page, so asking for page 2 falls back to page 1, reported as 842 by 595
        // with a trailing line separator.
        size_pdf.main(new String[] {in, "2"});
        assertEquals(String.join(System.lineSeparator(), "Page: 1", "Width: 842.0", "Height: 595.0", ""),
                out.toString());
    }
}
