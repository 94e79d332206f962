/*
 * Prints the width and height of one page of a PDF with the page's rotation applied, so a page
 * rotated 90 degrees reports them swapped.
 */
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

public class size_pdf {

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("Usage: java nup_pdf <infile> [pagenumber]");
            System.err.println("");
            System.err.println("   infile          : input PDF file");
            System.err.println("   pagenumber      : page number (default=1)");
            System.err.println("");
            System.err.println("(C) 2005 Alex Sample (Sample Works)");
            System.err.println("");
        } else
            try {
                int pagenumber = 1;

                // A non-numeric page argument keeps page 1; a decimal such as 2.5 passes isNumeric
                // but makes parseInt throw, which ends in the catch below.
                if (args.length > 1 && isNumeric(args[1]))
                    pagenumber = Integer.parseInt(args[1]);

                // Einlesen PDF
                PdfReader reader = new PdfReader(args[0]);
                // A page number outside the document falls back to page 1 instead of failing.
                if (pagenumber > reader.getNumberOfPages() || pagenumber < 1)
                    pagenumber = 1;

                // Page
                Rectangle pageSize = reader.getPageSizeWithRotation(pagenumber);

                System.out.println("Page: " + pagenumber);
                System.out.println("Width: " + pageSize.width());
                System.out.println("Height: " + pageSize.height());
            } catch (Exception e) {
                System.err.println(e.getClass().getName() + ": " + e.getMessage());
            }
    }

    /**
     * Accepts anything Float.parseFloat parses.
     */
    static boolean isNumeric(String x) {
        try {
            Float.parseFloat(x);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
