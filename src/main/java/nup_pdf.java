/*
 * Lays several pages of an input PDF onto each sheet of a new PDF, either in reading order or in
 * booklet order for double-sided folding, with an optional outer margin, gaps, cell frames and
 * page number labels. main parses the command-line options, turns the pages-per-sheet count into a
 * grid of columns and rows, and sizes the sheet from the first input page. It then walks the sheet
 * slots one at a time. For each slot getPageToPrint picks the source page, where 0 means a blank
 * slot, and that page is scaled to fit its grid cell, centred, optionally turned, and stamped as a
 * template. A new sheet starts after every pages-per-sheet slots, and the small static helpers
 * check numeric, angle and format arguments.
 */
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;

/**
 * Command-line tool whose whole state lives in local variables of main; the helper methods keep no
 * state.
 */
public class nup_pdf {

    /**
     * Expects args[0] as the input path, args[1] as the output path, args[2] as pages per sheet,
     * then options; with fewer than three arguments it only prints the usage text.
     */
    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("Usage: java nup_pdf <infile> <outfile> <pages> [options]");
            System.err.println("");
            System.err.println("   infile          : input PDF file");
            System.err.println("   outfile         : output PDF file");
            System.err.println("   pages           : number of pages per sheet. pages = 2^n * x^2");
            System.err.println("");
            System.err.println("Options:");
            System.err.println("   -b              : draw bounding boxes");
            System.err.println("   -m <margin>     : outer margin (measured in points)");
            System.err.println("   -s <spacing>    : spacing between pages (measured in points)");
            System.err.println("   -k <mode>       : 0=n-Up, 1=Booklet");
            System.err.println("");
            System.err.println("(C) 2005 Alex Sample (Sample Works)");
            System.err.println("");
            System.err.println("Page number options: (by) 2005 [XY]Placeholder");
            System.err.println("   -po <offset>    : offset on which page begin to count");
            System.err.println("   -pi <offset>    : offset on which page begin to implement");
            System.err.println("   -px <xposition> : horizontal page number position on percent");
            System.err.println("   -py <yposition> : vertikal page number position on percent");
            System.err.println("   -pa <angle>     : number rotation between 0 and 360 degree");
            System.err.println("   -pform \"- p -\"  : format of page number");
            System.err.println("   -pfont <size>   : font size of page number");
        } else
            try {
                int drawBox = 0;
                // Set by -a; when 1, a page whose orientation differs from its cell's is turned a
                // quarter so it fills the cell better.
                int autoRotate = 0;
                float margin = 0.f;
                float spacing = 0.f;
                int printMode = 0;

                /* Options for page numbering  */
                int offset = 0;
                // Only pages whose number exceeds this value get a label.
                int implementoffset = 0;
                // Acts as a flag: every page-number option sets it to 1, which turns labels on.
                int pagenumber = 0;
                String prefix = "";
                String suffix = "";
                // Label position as percentages of the cell's width and height, measured from the
                // cell's lower-left corner; the default is centred near the bottom.
                float xposition = 50f;
                float yposition = 5f;
                float angle = 0f;
                // Base size that is later multiplied by each page's scale factor.
                int fontsize = 18;

                // Options start after the three positional arguments. Each flag reads args[i+1]
                // when it exists, but the loop still steps one token at a time, so each value is
                // also tested as a flag. A flag given twice keeps its last value, and a bad value
                // prints a warning and keeps the default.
                for (int i = 3; i < args.length; i++) {
                    /* options */
                    if (args[i].equals("-b"))
                        drawBox = 1;
                    if (args[i].equals("-a"))
                        autoRotate = 1;
                    // startsWith means any token beginning with -m, -s or -k is treated as that
                    // flag.
                    if (args[i].startsWith("-m") && args.length > i + 1)
                        if (isNumeric(args[i + 1]))
                            margin = Float.parseFloat(args[i + 1]);
                        else
                            System.out.println(args[i + 1] + " is not a number! Margin ignored!");
                    if (args[i].startsWith("-s") && args.length > i + 1)
                        if (isNumeric(args[i + 1]))
                            spacing = Float.parseFloat(args[i + 1]);
                        else
                            System.out.println(args[i + 1] + " is not a number! Spacing ignored!");
                    // isNumeric uses Float.parseFloat, so a value such as 1.5 passes the check and
                    // then makes Integer.parseInt throw; the outer catch then ends the run with
                    // that error.
                    if (args[i].startsWith("-k") && args.length > i + 1)
                        if (isNumeric(args[i + 1]))
                            printMode = Integer.parseInt(args[i + 1]);
                        else
                            System.out.println(args[i + 1] + " is not a number! Printmode ignored!");
                    /* Options for page numbering */
                    if (args[i].startsWith("-po") && args.length > i + 1)
                        if (isNumeric(args[i + 1])) {
                            // Labels print page + offset, so -po 10 labels source page 1 as 11.
                            offset = Integer.parseInt(args[i + 1]);
                            pagenumber = 1;
                        } else
                            System.out.println("WARNING : '" + args[i + 1] + "' is not a number! \n          Offset ignored!");
                    if (args[i].startsWith("-pi") && args.length > i + 1)
                        if (isNumeric(args[i + 1])) {
                            implementoffset = Integer.parseInt(args[i + 1]);
                            pagenumber = 1;
                        } else
                            System.out.println("WARNING : '" + args[i + 1] + "' is not a number! \n          Implementoffset ignored!");
                    if (args[i].startsWith("-px") && args.length > i + 1)
                        if (isNumeric(args[i + 1])) {
                            xposition = Float.parseFloat(args[i + 1]);
                            pagenumber = 1;
                        } else
                            System.out.println("WARNING : '" + args[i + 1] + "' has to be between 0 and 100 !\n          Horizontal page number position ignored!");
                    if (args[i].startsWith("-py") && args.length > i + 1)
                        if (isNumeric(args[i + 1])) {
                            yposition = Float.parseFloat(args[i + 1]);
                            pagenumber = 1;
                        } else
                            System.out.println("WARNING : '" + args[i + 1] + "' has to be between 0 and 100 !\n          Vertikal page number position ignored!");
                    if (args[i].startsWith("-pa") && args.length > i + 1)
                        if (isAngle(args[i + 1])) {
                            angle = Float.parseFloat(args[i + 1]);
                            pagenumber = 1;
                        } else
                            System.out.println("WARNING : '" + args[i + 1] + "' has to be between 0 and 360 !\n          Page number rotation ignored!");
                    if (args[i].startsWith("-pform") && args.length > i + 1)
                        if (isPageNumberFormat(args[i + 1])) {
                            // Splits at the single 'p': "- p -" gives prefix "- " and suffix " -",
                            // so page 7 is labelled "- 7 -".
                            prefix = args[i + 1].substring(0, args[i + 1].indexOf('p'));
                            suffix = args[i + 1].substring(args[i + 1].indexOf('p') + 1, args[i + 1].length());
                            pagenumber = 1;
                        } else
                            System.out.println("WARNING : '" + args[i + 1] + "' has to contain just one 'p'! \n          Page number format ignored!");
                    if (args[i].startsWith("-pfont") && args.length > i + 1)
                        if (isNumeric(args[i + 1])) {
                            fontsize = Integer.parseInt(args[i + 1]);
                            pagenumber = 1;
                        } else
                            System.out.println("WARNING : '" + args[i + 1] + "' is not a number! \n          Page number font size ignored!");
                }

                // Prüfen ob Anzahl Seiten im korrekten Bereich liegt
                if (!isNumeric(args[2]))
                    throw new DocumentException(args[2] + " is not a number!");
                int stepSize = Integer.parseInt(args[2]);
                int rows = 0;
                int doubles = 0;
                double remaining = stepSize;
                // Halve the count while it is even and not a perfect square, counting each
                // halving. 8 becomes 4 with doubles=1, giving 4 columns by 2 rows; 18 becomes 9,
                // giving 6 by 3; 6 stops at 3, an odd non-square, and is rejected.
                while (!isSqrt(remaining) && remaining % 2 == 0) {
                    doubles++;
                    remaining /= 2;
                }
                if (!isSqrt(remaining))
                    throw new DocumentException("The number of pages must be a result of f(x,n)=2^n * x^2 (2, 4, 8, 9, 16, 18, 25, ...)");
                // columns = 2^doubles times the square root of what remains, and rows = that root,
                // so columns times rows equals stepSize.
                int columns = (int) (Math.pow(2, doubles) * Math.sqrt(remaining));
                rows = (int) Math.sqrt(remaining);

                // Einlesen PDF
                PdfReader reader = new PdfReader(args[0]);
                int n = reader.getNumberOfPages();

                System.out.println("There are " + n + " pages in the original file.");

                // Only the first page sets the sheet size and orientation; later pages are fitted
                // into cells sized from it.
                Rectangle pageSize = reader.getPageSizeWithRotation(1);

                // Paper orientation: portrait or landscape
                boolean portrait = true;
                // A landscape first page swaps the grid, so 8-up gives 2 columns by 4 rows.
                if (pageSize.width() > pageSize.height()) {
                    portrait = false;
                    int tmp = columns;
                    columns = rows;
                    rows = tmp;
                }

                // Landscape / Portrait
                Rectangle docsize;
                // With an odd doubles count the grid has twice as many columns as its square part,
                // so the sheet is turned a quarter; 2-up from a portrait page yields a landscape
                // sheet holding two portrait cells side by side.
                if (doubles % 2 == 1) {
                    docsize = pageSize.rotate();
                } else {
                    docsize = pageSize;
                }
                // Erzeugen des Ausgabedokuments
                Document document = new Document(docsize);
                // Each cell keeps spacing/2 free on every side inside the margin. Example: a
                // landscape A4 sheet of 842×595 with 2 columns, 1 row, margin 10 and spacing 4
                // gives width = (842−20−8)/2 = 407 and height = (595−20−4)/1 = 571.
                float width = (docsize.width() - 2 * margin - (columns * spacing)) / columns;
                float height = (docsize.height() - 2 * margin - (rows * spacing)) / rows;
                // With -a, each page's own orientation is compared with this.
                boolean portraitCell = (height > width);

                PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(args[1]));
                writer.setViewerPreferences(PdfWriter.PageModeUseNone);
                document.open();
                // Pages are stamped on the direct content layer; labels go on the layer beneath
                // it.
                PdfContentByte cb = writer.getDirectContent();

                // Initialize font for pagenumbers
                BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.EMBEDDED);

                // pagenum counts the slots visited and feeds the page-order function, actualpage
                // counts real pages placed, and pagepos is the slot index on the current sheet,
                // from 0 to stepSize−1.
                int pagenum = 0;
                int pagepos = 0;
                int actualpage = 0;
                int page = 0;
                int rotate = 0;
                float offsetx = 0;
                float offsety = 0;
                float factor = 0;
                float xpos = 0;
                float ypos = 0;
                float ptxpos = 0;
                float ptypos = 0;

                // Runs until all n pages are placed; blank booklet slots advance pagenum and
                // pagepos without counting toward n.
                while (actualpage < n) {
                    pagenum += 1;
                    page = getPageToPrint(pagenum, n, printMode);
                    // page 0 marks an empty slot
                    if (page != 0) {
                        actualpage += 1;
                        // Slots fill left to right from the top row, because PDF y grows upward:
                        // with 2 columns and 2 rows, pagepos 0 is (0,1), 1 is (1,1) and 2 is
                        // (0,0).
                        xpos = pagepos % columns;
                        ypos = rows - (pagepos / columns) - 1;

                        // Each page's own size, with rotation applied, drives its scaling, so
                        // pages of mixed sizes each fit their cell.
                        Rectangle temppagesize = reader.getPageSizeWithRotation(page);
                        boolean tempportrait = temppagesize.height() > temppagesize.width();

                        PdfImportedPage p = writer.getImportedPage(reader, page);
                        rotate = reader.getPageRotation(page);

                        offsetx = 0;
                        offsety = 0;
                        // The smaller of the two factors fits the page wholly inside the cell and
                        // keeps its aspect ratio; the unused span in the other direction is split
                        // evenly into offsetx or offsety. Example: a 595×842 page in a 407×571
                        // cell gives widthfactor ≈ 0.684 and heightfactor ≈ 0.678, so factor ≈
                        // 0.678 and offsetx ≈ (407 − 403.5)/2 ≈ 1.75.
                        float widthfactor = width / temppagesize.width();
                        float heightfactor = height / temppagesize.height();
                        // When the page will be turned, its height spans the cell width and its
                        // width spans the cell height.
                        if (autoRotate == 1 && tempportrait != portraitCell) {
                            widthfactor = width / temppagesize.height();
                            heightfactor = height / temppagesize.width();
                        }
                        if (autoRotate == 1 && tempportrait != portraitCell) {
                            if (widthfactor > heightfactor) {
                                factor = heightfactor;
                                offsetx = (width - temppagesize.height() * factor) / 2;
                            } else {
                                factor = widthfactor;
                                offsety = (height - temppagesize.width() * factor) / 2;
                            }
                        } else {
                            if (widthfactor > heightfactor) {
                                factor = heightfactor;
                                offsetx = (width - temppagesize.width() * factor) / 2;
                            } else {
                                factor = widthfactor;
                                offsety = (height - temppagesize.height() * factor) / 2;
                            }
                        }
                        // A quarter turn happens when the page has a rotation of 90 or 270 or when
                        // -a turns it, but not both, hence the XOR. The turned template extends
                        // downward from its origin, so the origin is raised by half a cell height
                        // when the first page is portrait and by a full cell height otherwise.
                        if ((rotate == 90 || rotate == 270) ^ (autoRotate == 1 && tempportrait != portraitCell))
                            if (portrait == true)
                                offsety += height / 2;
                            else
                                offsety += height;

                        // The cell corner, plus the margin and half a gap, plus the centring
                        // offset; for xpos 1 in the example above this is 411 + 10 + 2 + 1.75 =
                        // 424.75.
                        ptxpos = xpos * (width + spacing) + margin + spacing / 2 + offsetx;
                        ptypos = ypos * (height + spacing) + margin + spacing / 2 + offsety;
                        // Position Output Document
                        if (autoRotate == 1)
                            if (rotate == 90 || rotate == 270) {
                                if (tempportrait == false && portraitCell == false)
                                    ptypos = ypos * (height + spacing) + margin + spacing / 2 + offsety;
                                else if (tempportrait == true && portraitCell == false)
                                    ptypos = ypos * (height + spacing) + margin + offsety;
                                else if (tempportrait == false && portraitCell == true)
                                    ptypos = ypos * (height + spacing) + margin + spacing / 2 + offsety;
                                else if (tempportrait == true && portraitCell == true)
                                    ptypos = ypos * (height + spacing) + margin + offsety;
                            } else {
                                if (tempportrait == false && portraitCell == false)
                                    ptypos = ypos * (height + spacing) + margin + spacing / 2 + offsety;
                                else if (tempportrait == true && portraitCell == false)
                                    ptypos = ypos * (height + spacing) + margin + spacing / 2 + offsety;
                                else if (tempportrait == false && portraitCell == true)
                                    ptypos = ypos * (height + spacing) + margin + offsety;
                                else if (tempportrait == true && portraitCell == true)
                                    ptypos = ypos * (height + spacing) + margin + spacing / 2 + offsety;
                            }
                        // The matrix (0, −f, f, 0) turns the page a quarter clockwise and scales
                        // it, while (f, 0, 0, f) only scales it; the last two values place the
                        // template's origin.
                        if ((rotate == 90 || rotate == 270) ^ (autoRotate == 1 && tempportrait != portraitCell))
                            cb.addTemplate(p, 0, -factor, factor, 0, ptxpos, ptypos);
                        else
                            cb.addTemplate(p, factor, 0, 0, factor, ptxpos, ptypos);

                        /* Print Page numbers */
                        if (page - implementoffset > 0 && pagenumber != 0) {
                            PdfContentByte cb_under = writer.getDirectContentUnder();
                            cb_under.beginText();
                            // Scaling the font by factor keeps each label in proportion to its
                            // shrunken page.
                            cb_under.setFontAndSize(bf, fontsize * factor);
                            // In booklet mode even pages mirror the label: (page+1)%2 is 1 for
                            // even pages, which turns xposition into 100 − xposition and angle
                            // into 360 − angle. Example: -px 10 puts odd-page labels at 10% and
                            // even-page labels at 90% of the cell width.
                            if (printMode == 1) {
                                if (tempportrait == true) {
                                    cb_under.showTextAligned(PdfContentByte.ALIGN_CENTER, prefix + (page + offset) + suffix,
                                            ptxpos + width * (xposition - ((page + 1) % 2) * (xposition - (100.00f - xposition))) / 100.00f,
                                            ptypos + height * yposition / 100.00f,
                                            angle - ((page + 1) % 2) * (angle - (360.00f - angle))
                                    );
                                } else {
                                    // For a landscape page the axes swap: yposition sets the
                                    // horizontal percent, the vertical percent is 100 − xposition
                                    // on odd pages and xposition on even pages, and the text turns
                                    // a further 270 degrees.
                                    cb_under.showTextAligned(PdfContentByte.ALIGN_CENTER, prefix + (page + offset) + suffix,
                                            ptxpos + width * yposition / 100.00f,
                                            ptypos + height * (100 - xposition - ((page + 1) % 2) * (100 - 2 * xposition)) / 100.00f,
                                            angle - ((page + 1) % 2) * (angle - (360.00f - angle)) + 270
                                    );
                                }
                            } else {
                                // n-Up mode uses the same percentages and angle for every page.
                                cb_under.showTextAligned(PdfContentByte.ALIGN_CENTER, prefix + (page + offset) + suffix,
                                        ptxpos + width * xposition / 100.00f, ptypos + height * yposition / 100.00f, angle
                                );
                            }
                            cb_under.endText();
                        }
                        /* Some debug-lines */

                        System.out.println("");
                        // Diagnostic output for each placed page, written to standard output.
                        System.out.println("X-Abweichung: " + offsetx);
                        System.out.println("Y-Abweichung: " + offsety);
                        System.out.println("Page: " + pagenum);
                        System.out.println("Source-Width: " + temppagesize.width() + " / Source-Height: " + temppagesize.height());
                        System.out.println("Rotation: " + reader.getPageRotation(page));
                        System.out.println("Source Portrait: " + tempportrait);
                        System.out.println("Cell Portrait: " + portraitCell);
                        System.out.println("xpos: " + xpos + " / ypos: " + ypos);
                        System.out.println("ptxpos: " + ptxpos + " / ptypos: " + ptypos + " / factor: " + factor);
                        System.out.println("Processed page " + pagenum);

                    }
                    // At the first slot of each sheet, a table of rows×columns empty fixed-height
                    // cells is drawn from the top-left margin corner to frame the area inside the
                    // margin.
                    if (pagepos == 0 && drawBox == 1) {
                        PdfPCell cell = new PdfPCell();
                        cell.setFixedHeight((docsize.height() - 2 * margin) / rows);
                        PdfPTable table = new PdfPTable(columns);
                        for (int j = 0; j < rows * columns; j++)
                            table.addCell(cell);
                        table.setTotalWidth(docsize.width() - 2 * margin);
                        table.writeSelectedRows(
                                0, -1,
                                margin,
                                docsize.height() - margin,
                                cb
                        );
                    }
                    // After stepSize slots the next sheet begins; any slots left on the final
                    // sheet stay empty.
                    pagepos++;
                    if (pagepos == stepSize) {
                        pagepos = 0;
                        document.newPage();
                    }
                }
                document.close();
            } catch (Exception e) {
                // Any error, including an invalid page count or an unreadable file, prints its
                // class name and message to standard error.
                System.err.println(e.getClass().getName() + ": " + e.getMessage());
            }
    }

    /* Page order functions */

    /* mode
     * 0 = n-up
     * 1 = booklet automatic
     */
    static int getPageToPrint(int pageNum, int pages, int mode) {
        // Mode 1 maps slots to booklet order; every other mode value keeps slot order.
        switch (mode) {
            case 1:
                return autoDuplexBooklet(pageNum, pages);
            default:
                return pageNum;
        }
    }

    static int manualDuplexBooklet(int x, int pages) {
        return x;
    }

    /**
     * Pads the count to a multiple of four (np) and maps slot x to a page, returning 0 for slots
     * past the real page count. s pairs up slots, and the parity test picks either the lower or
     * the higher of s and np+1−s. For 5 pages, np is 8 and slots 1–8 give 8,1,2,7,6,3,4,5, which
     * become 0,1,2,0,0,3,4,5; printed 2-up and double-sided, the sheets fold into a booklet.
     */
    static int autoDuplexBooklet(int x, int pages) {
        int np = (int) (Math.ceil(pages / 4.0f)) * 4;
        int s = (x - 1) / 2 + 1;
        if (((s % 2) + (x % 2)) == 1)
            x = Math.min(s, np + 1 - s);
        else
            x = Math.max(s, np + 1 - s);
        return (x <= pages) ? x : 0;
    }

    /* Converting pagesize names to rectangle objects */
    static Rectangle getPageSizeFromString(String pageSize) {
        // Interned, so that a name read at runtime is the same object as the literals below
        if (pageSize != null) pageSize = pageSize.intern();
        if (pageSize == "LETTER") return PageSize.LETTER;
        if (pageSize == "NOTE") return PageSize.NOTE;
        if (pageSize == "LEGAL") return PageSize.LEGAL;
        if (pageSize == "A0") return PageSize.A0;
        if (pageSize == "A1") return PageSize.A1;
        if (pageSize == "A2") return PageSize.A2;
        if (pageSize == "A3") return PageSize.A3;
        if (pageSize == "A4") return PageSize.A4;
        if (pageSize == "A5") return PageSize.A5;
        if (pageSize == "A6") return PageSize.A6;
        if (pageSize == "A7") return PageSize.A7;
        if (pageSize == "A8") return PageSize.A8;
        if (pageSize == "A9") return PageSize.A9;
        if (pageSize == "A10") return PageSize.A10;
        if (pageSize == "B0") return PageSize.B0;
        if (pageSize == "B1") return PageSize.B1;
        if (pageSize == "B2") return PageSize.B2;
        if (pageSize == "B3") return PageSize.B3;
        if (pageSize == "B4") return PageSize.B4;
        if (pageSize == "B5") return PageSize.B5;
        if (pageSize == "ARCH_E") return PageSize.ARCH_E;
        if (pageSize == "ARCH_D") return PageSize.ARCH_D;
        if (pageSize == "ARCH_C") return PageSize.ARCH_C;
        if (pageSize == "ARCH_B") return PageSize.ARCH_B;
        if (pageSize == "ARCH_A") return PageSize.ARCH_A;
        if (pageSize == "FLSA") return PageSize.FLSA;
        if (pageSize == "FLSE") return PageSize.FLSE;
        if (pageSize == "HALFLETTER") return PageSize.HALFLETTER;
        if (pageSize == "_11X17") return PageSize._11X17;
        if (pageSize == "LEDGER") return PageSize.LEDGER;
        else return PageSize.A4;
    }

    /* Integer functions */
    static boolean isSqrt(double n) {
        // True when the square root has no fractional part, so 9 and 1 pass but 8 does not.
        double x = Math.sqrt(n);
        if (x == Math.floor(x)) return true;
        else return false;
    }

    static boolean isInteger(double x) {
        if (x == Math.floor(x)) return true;
        else return false;
    }

    /**
     * Accepts anything Float.parseFloat parses, such as 3, 2.5 or 1e2; callers that need an int
     * still call Integer.parseInt.
     */
    static boolean isNumeric(String x) {
        try {
            Float.parseFloat(x);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean isPageNumberFormat(String x) {
        // True only when the string holds exactly one lowercase 'p', since the first and last
        // index match and one exists; "- p -" passes and "page p" fails.
        if ((x.indexOf('p') == x.lastIndexOf('p') && x.indexOf('p') >= 0))
            return true;
        else
            return false;
    }

    static boolean isAngle(String x) {
        // Range is inclusive at both ends, from 0 to 360.
        if (isNumeric(x) && Float.parseFloat(x) >= 0 && Float.parseFloat(x) <= 360)
            return true;
        else
            return false;
    }
}
