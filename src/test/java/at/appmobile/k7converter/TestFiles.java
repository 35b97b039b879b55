/*
 * Builds small one-page PDFs from text lines with PDFBox and reads sheets of written workbooks
 * back with POI, so tests can compare plain strings. k7Lines gives a fixed two-position price
 * sheet, writePdf puts any list of lines onto a page, and readSheet flattens an evaluated sheet
 * into one string per row. The methods are static and keep no state.
 */
package at.appmobile.k7converter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes K7 PDFs for the tests and reads the computed values of the written workbooks.
 */
public final class TestFiles {

    /**
     * Private so the helper cannot be instantiated.
     */
    private TestFiles() {
    }

    /**
     * Two positions, GP 708,00 and 804,00, with the given company line, position numbers and
     * total keyword ("für" or "je"), closed by "Gesamtpreis in EUR 1.512,00".
     */
    public static List<String> k7Lines(String companyLine, String firstNumber, String secondNumber, String totalKeyword) {
        // The numbers agree with each other: 120,00 × 5,90 = 708,00 (252,00 labour from 2,10 plus
        // 456,00 other from 3,80), and 4,00 × 201,00 = 804,00. Together 708,00 + 804,00 = 1.512,00
        // equals the closing total, so the sum check finds no difference unless a test edits a
        // line.
        return List.of(
                companyLine,
                "K7 Darstellung der Preisermittlung",
                firstNumber + " Aushub Baugrube maschinell 120,00 m³",
                "K 1001 Facharbeiter Erdbau 0,05 h 42,00 2,10 0,00 2,10",
                "B 2003 Hydraulikbagger 0,04 h 95,00 0,00 3,80 3,80",
                "Einheitspreis je m³ 2,10 3,80 5,90",
                "Gesamtbetrag " + totalKeyword + " 120,00 m³ 252,00 456,00 708,00",
                secondNumber + " Schachtabdeckung versetzen 4,00 Stück",
                "K 1001 Facharbeiter 0,50 h 42,00 21,00 0,00 21,00",
                "M 5010 Schachtabdeckung 1,00 Stück 180,00 0,00 180,00 180,00",
                "Einheitspreis je Stück 21,00 180,00 201,00",
                "Gesamtbetrag " + totalKeyword + " 4,00 Stück 84,00 720,00 804,00",
                "Gesamtpreis in EUR 1.512,00");
    }

    /**
     * Every line goes on the single page, starting at x 30, y 760 and moving 12 points down per
     * line. The path is returned unchanged so a call can be nested in another call.
     */
    public static Path writePdf(Path file, List<String> lines) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                // Standard 14 Helvetica only encodes its own character set and showText rejects
                // other glyphs, so test lines must keep to it; ³, ü, ß and the non-breaking space
                // used in the tests are in that set.
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 9);
                // The leading is the distance that newLine moves, which is what splits the lines
                // apart.
                content.setLeading(12);
                content.newLineAtOffset(30, 760);
                for (String line : lines) {
                    content.showText(line);
                    content.newLine();
                }
                content.endText();
            }
            // Saved inside the try block so the document is still open when it is written and is
            // closed afterwards.
            document.save(file.toFile());
        }
        return file;
    }

    /**
     * Each cell of the sheet as text, formulas evaluated, numbers with two decimals; one entry a
     * row, cells joined by " | ".
     */
    public static List<String> readSheet(Path workbookFile, String sheetName) throws IOException {
        try (InputStream input = Files.newInputStream(workbookFile);
             XSSFWorkbook workbook = new XSSFWorkbook(input)) {
            // The evaluator makes formula cells yield their computed value instead of the formula
            // text.
            var evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            Sheet sheet = workbook.getSheet(sheetName);
            List<String> rows = new ArrayList<>();
            // Row and cell iteration only visits rows and cells that exist in the file, so gaps
            // leave no empty slot in the output.
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                for (Cell cell : row) {
                    CellValue value = evaluator.evaluate(cell);
                    // evaluate returns null for a blank cell, and such cells are dropped rather
                    // than joined as empty text.
                    if (value == null) {
                        continue;
                    }
                    switch (value.getCellType()) {
                        // The ROOT locale forces a dot and two decimals, so 708 becomes "708.00";
                        // text cells such as report messages keep whatever comma format they were
                        // written with.
                        case NUMERIC -> cells.add(String.format(java.util.Locale.ROOT, "%.2f", value.getNumberValue()));
                        case STRING -> cells.add(value.getStringValue());
                        // Boolean and error results use POI's own text form.
                        default -> cells.add(value.formatAsString());
                    }
                }
                // A row without any non-blank cells still adds an entry, the empty string.
                rows.add(String.join(" | ", cells));
            }
            return rows;
        }
    }
}
