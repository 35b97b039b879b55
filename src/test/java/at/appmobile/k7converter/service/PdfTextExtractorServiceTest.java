/*
 * Checks PDF text extraction. Lines are trimmed, runs of spaces and non-breaking spaces shrink to
 * one space, and blank lines are dropped. The plain method keeps drawing order, while the sorted
 * method orders text by its place on the page, and a file that is not a PDF leads to an
 * IOException.
 */
package at.appmobile.k7converter.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import at.appmobile.k7converter.TestFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfTextExtractorServiceTest {

    @TempDir
    Path dir;

    private final PdfTextExtractorService service = new PdfTextExtractorService();

    @Test
    void trimsFoldsWhiteSpaceAndDropsBlankLines() throws Exception {
        // Triple spaces, two non-breaking spaces and edge spaces must shrink to single spaces, and
        // the "" and "   " lines must disappear.
        Path pdf = TestFiles.writePdf(dir.resolve("lv.pdf"),
                List.of("  Einheitspreis   je m³\u00a0\u00a02,10  ", "", "   ", "Gesamtpreis in EUR 708,00"));

        assertEquals(List.of("Einheitspreis je m³ 2,10", "Gesamtpreis in EUR 708,00"), service.extractCleanLines(pdf));
    }

    @Test
    void sortedExtractionFollowsThePlaceOnThePage() throws Exception {
        Path pdf = dir.resolve("lv.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
                // The lower text at y 100 is drawn before the upper text at y 700; PDF y grows
                // upward, so 700 is higher on the page.
                for (Object[] text : new Object[][]{{"unten", 100}, {"oben", 700}}) {
                    content.beginText();
                    content.newLineAtOffset(50, (Integer) text[1]);
                    content.showText((String) text[0]);
                    content.endText();
                }
            }
            document.save(pdf.toFile());
        }

        // Plain extraction follows drawing order, while the sorted method reads from top to
        // bottom.
        assertEquals(List.of("unten", "oben"), service.extractCleanLines(pdf));
        assertEquals(List.of("oben", "unten"), service.extractCleanLinesSortedByPosition(pdf));
    }

    @Test
    void fileThatIsNoPdfThrowsIOException() throws Exception {
        // A text file with a .pdf name: the extension alone does not make the file readable.
        Path notPdf = Files.writeString(dir.resolve("lv.pdf"), "kein PDF");

        assertThrows(IOException.class, () -> service.extractCleanLines(notPdf));
    }
}
