package ice.storm.print.jdk12;

import ice.storm.StormPrinter;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints a range of pages from a StormPrinter through a java.awt.print PrinterJob.
 */
public class PageableDocument {


    StormPrinter stormPrinter;
    PageFormat pageFormat;

    private String documentName = "StormPrinter";
    private boolean isPrintDialogVisible = false;
    private boolean isPageDialogVisible = false;

    /** constructor
     * @param stormPrinter StormPrinter
     */
    public PageableDocument(StormPrinter stormPrinter) {
        this.stormPrinter = stormPrinter;
        pageFormat = PageFormatConverter.getPageFormat(stormPrinter.getStormPageFormat());
    }


    public void setStormPrinter(StormPrinter stormPrinter) {
        this.stormPrinter = stormPrinter;
        pageFormat = PageFormatConverter.getPageFormat(stormPrinter.getStormPageFormat());
    }

    /** setPrintDialogVisible.
     * The Print dialog is not  visible by default
     * @param isPrintDialogVisible boolean
     */
    public void setPrintDialogVisible(boolean isPrintDialogVisible) {
        this.isPrintDialogVisible = isPrintDialogVisible;
    }

    /** setPageDialogVisible.
     * The Page dialog is not visible by default
     * @param isPageDialogVisible boolean
     */
    public void setPageDialogVisible(boolean isPageDialogVisible) {
        this.isPageDialogVisible = isPageDialogVisible;
    }


    /** getDocumentName.
     * @return String
     */
    public String getDocumentName() {
        return documentName;
    }

    /** setDocumentName
     * @param documentName String
     */
    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }


    /** print all pages.
     * @throws PrinterException if the print job fails, e.g. no printer is available
     */
    public void print() throws PrinterException {
        print(0,stormPrinter.getPageCount()-1);
    }

    /** print pages.
     * @param start int start page of printed pages
     * @param end int end page of printed pages
     * @throws PrinterException if the print job fails, e.g. no printer is available
     */
    public void print(int start,int end) throws PrinterException {

        PrinterJob printerJob = PrinterJob.getPrinterJob();
        printerJob.setJobName(documentName);

        // pageDialog
        if (isPageDialogVisible) {
            // The dialog starts from the current format. A cancelled dialog returns that same
            // object and leaves both formats alone; otherwise its result replaces both the local
            // format and the printer's format.
            PageFormat chosen = printerJob.pageDialog(pageFormat);
            if (chosen != pageFormat) {
                pageFormat = chosen;
                stormPrinter.setStormPageFormat(PageFormatConverter.getStormPageFormat(pageFormat));
            }
            // Changing the page format can change how many pages the content fills, so the
            // caller's end page is dropped and every page under the new format is printed; the
            // start page is kept.
            end = stormPrinter.getPageCount()-1;
        }

        // parameter check
        if (end > stormPrinter.getPageCount()-1 || start <0 || end < start) {
            throw new IndexOutOfBoundsException("start " + start + " end " + end);
        }

        // book
        Book book = new Book();
        PrintablePage printablePage;
        for (int i = start; i <=end; i++) {
            printablePage = new PrintablePage(stormPrinter, i);

            // Every page in the book shares the one page format.
            book.append(printablePage, pageFormat);
        }
        printerJob.setPageable(book);

        // print
        if (isPrintDialogVisible) {
            // Nothing prints if the user cancels the print dialog.
            if (printerJob.printDialog()) {
                printerJob.print();
            }
        }
        else {
            printerJob.print();
        }

    }

}
