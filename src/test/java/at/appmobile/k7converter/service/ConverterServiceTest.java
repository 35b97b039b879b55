/*
 * Runs the whole conversion from a generated PDF to a workbook and reads the result back through
 * TestFiles. The tests check the chosen parser profile, the summary rows, the report's sum check
 * and position status, and the use of a caller's template. Each test writes its PDF to the temp
 * folder, calls convert with an optional template path and an output path, and then inspects the
 * returned document and the written sheets. The last test shows that no workbook is written when
 * no position is found.
 */
package at.appmobile.k7converter.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.appmobile.k7converter.TestFiles;
import at.appmobile.k7converter.model.K7Document;
import at.appmobile.k7converter.model.K7Position;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ConverterServiceTest {

    /**
     * The expected summary row after the position number is title, quantity, unit, labour, other,
     * unit price and total price. Numbers come out with dots because readSheet formats them that
     * way: 120 × 5,90 = 708.00.
     */
    private static final String GP_ROW_1 = "Aushub Baugrube maschinell | 120.00 | m³ | 2.10 | 3.80 | 5.90 | 708.00";
    /**
     * 4 × 201,00 = 804.00; the two rows add up to 1512,00.
     */
    private static final String GP_ROW_2 = "Schachtabdeckung versetzen | 4.00 | Stück | 21.00 | 180.00 | 201.00 | 804.00";

    @TempDir
    Path dir;

    private final ConverterService service = new ConverterService();

    /**
     * Each row gives the file name, company line, the two position numbers, the total keyword and
     * the expected parser name. The second row relies on the file name alone. The last row has
     * neither a marker nor known numbers, so the fallback must still produce the same rows.
     */
    @ParameterizedTest
    @CsvSource({
            "lv.pdf, STRABAG AG, 01.02.0101., 01.02.0102., für, STRABAG",
            "strabag_lv.pdf, Musterbau GmbH, 01.02.0101., 01.02.0102., für, STRABAG",
            "lv.pdf, HELD & FRANCKE Bau GmbH, 01.02.03.01., 01.02.03.02., je, HELD_FRANCKE",
            "lv.pdf, Swietelsky AG, 01.02.03.01., 01.02.03.02., je, SWIETELSKY",
            "lv.pdf, PORR Bau GmbH, 01.02.03.01., 01.02.03.02., für, PORR",
            // Numbers the PORR parser does not read: the generic K7 fallback takes over.
            "lv.pdf, Musterbau GmbH, 01.02.0101., 01.02.0102., für, PORR"
    })
    void convertsEachParserProfile(String fileName, String company, String first, String second,
                                   String keyword, String parserName) throws Exception {
        Path pdf = TestFiles.writePdf(dir.resolve(fileName), TestFiles.k7Lines(company, first, second, keyword));
        Path out = dir.resolve("lv.xlsx");

        // A null template means no template path is given by the caller.
        K7Document document = service.convert(pdf, null, out);

        assertEquals(parserName, document.getParserName());
        List<String> rows = TestFiles.readSheet(out, "Zusammenstellung");
        // containsAll ignores row order and other rows; the whole sheet is printed if the check
        // fails.
        assertTrue(rows.containsAll(List.of(first + " | " + GP_ROW_1, second + " | " + GP_ROW_2)), rows.toString());
        // PDF total 1.512,00 minus the positions' 708,00 + 804,00 gives 0,00, so the check is OK;
        // the report writes its amounts as comma text.
        assertTrue(TestFiles.readSheet(out, "Report").contains(
                "OK | Kontrolle | PDF-Summe: 1512,00 EUR | Positionssumme: 1512,00 EUR | Differenz: 0,00 EUR"));
    }

    @Test
    void writesIntoGivenTemplate() throws Exception {
        Path template = dir.resolve("vorlage.xlsx");
        // Starts from the bundled template and marks the first cell of the source sheet, so the
        // output can show which template was used.
        try (InputStream input = getClass().getResourceAsStream("/template/20240419-MKF03-K7.xlsx");
             XSSFWorkbook workbook = new XSSFWorkbook(input);
             OutputStream output = Files.newOutputStream(template)) {
            workbook.getSheet("Prüfexemplar").getRow(0).getCell(0).setCellValue("Eigene Vorlage");
            workbook.write(output);
        }
        Path pdf = TestFiles.writePdf(dir.resolve("lv.pdf"),
                TestFiles.k7Lines("PORR Bau GmbH", "01.02.03.01.", "01.02.03.02.", "für"));
        Path out = dir.resolve("lv.xlsx");

        service.convert(pdf, template, out);

        // The marker is still there, so the caller's template was filled and not replaced.
        assertEquals("Eigene Vorlage", TestFiles.readSheet(out, "Prüfexemplar").get(0));
        assertTrue(TestFiles.readSheet(out, "Zusammenstellung").contains("01.02.03.02. | " + GP_ROW_2));
    }

    @Test
    void reportShowsSumCheckAndPositionStatus() throws Exception {
        List<String> lines = new ArrayList<>(TestFiles.k7Lines("PORR Bau GmbH", "01.02.03.01.", "01.02.03.02.", "für"));
        // Only the second position's total line is removed; its unit price 201,00 stays. The
        // position sum is still 1512,00, so a missing total is counted as 4 × 201,00.
        lines.remove("Gesamtbetrag für 4,00 Stück 84,00 720,00 804,00");
        // With a PDF total of 2.000,00, the difference is 1512 − 2000 = −488,00, which is reported
        // as FEHLER.
        lines.set(lines.size() - 1, "Gesamtpreis in EUR 2.000,00");
        Path pdf = TestFiles.writePdf(dir.resolve("lv.pdf"), lines);
        Path out = dir.resolve("lv.xlsx");

        service.convert(pdf, null, out);

        List<String> report = TestFiles.readSheet(out, "Report");
        // The complete first position is OK at 100% with an empty message; the second, with only a
        // unit price, gets 60% and a message about the missing total.
        assertTrue(report.containsAll(List.of(
                "Info | Parser | PORR",
                "FEHLER | Kontrolle | PDF-Summe: 2000,00 EUR | Positionssumme: 1512,00 EUR | Differenz: -488,00 EUR",
                "OK | Position | 01.02.03.01. | 100% | OK | ",
                "NUR_EINHEITSPREIS_ERKANNT | Position | 01.02.03.02. | 60% | NUR_EINHEITSPREIS_ERKANNT"
                        + " | Nur Einheitspreis erkannt, Gesamtbetrag fehlt.")), report.toString());
    }

    @Test
    void sixDigitPositionWithoutDetailRowsKeepsItsPrices() throws Exception {
        // A six-digit number without dots, a free text line and no resource rows; the prices must
        // still come from the unit-price and total lines.
        Path pdf = TestFiles.writePdf(dir.resolve("lv.pdf"), List.of(
                "Musterbau GmbH",
                "010101 Aushub Baugrube maschinell 120,00 m³",
                "Aushub laut Plan, Abtransport inklusive",
                "Einheitspreis je m³ 2,10 3,80 5,90",
                "Gesamtbetrag für 120,00 m³ 252,00 456,00 708,00"));
        Path out = dir.resolve("lv.xlsx");

        service.convert(pdf, null, out);

        assertTrue(TestFiles.readSheet(out, "Zusammenstellung").contains("010101 | " + GP_ROW_1));
    }

    @Test
    void swietelskyReadsUnitsWithUmlauts() throws Exception {
        // Resource lines start with a bare number and carry a fraction such as 1/20, and
        // "Herstellkosten" subtotal lines are included. The PDF total 1.056,00 is 252,00 + 804,00.
        Path pdf = TestFiles.writePdf(dir.resolve("lv.pdf"), List.of(
                "Swietelsky AG",
                "K7 Darstellung der Preisermittlung",
                "01.02.03.01. Aushub Baugrube maschinell 120,00 m³",
                "1001 Facharbeiter Erdbau 1/20 0,05 h 42,00 2,10 0,00 2,10",
                "Herstellkosten 2,10 0,00 2,10",
                "Einheitspreis je m³ 2,10 0,00 2,10",
                "Gesamtbetrag je 120,00 m³ 252,00 0,00 252,00",
                "01.02.05.01. Schachtabdeckung versetzen 4,00 Stück",
                "1001 Facharbeiter 1/2 0,50 h 42,00 21,00 0,00 21,00",
                "5010 Schachtabdeckung 1,00 Stück 180,00 0,00 180,00 180,00",
                "Herstellkosten 21,00 180,00 201,00",
                "Einheitspreis je Stück 21,00 180,00 201,00",
                "Gesamtbetrag je 4,00 Stück 84,00 720,00 804,00",
                "Gesamtpreis in EUR 1.056,00"));
        Path out = dir.resolve("lv.xlsx");

        K7Document document = service.convert(pdf, null, out);

        // Exactly two positions, so the subtotal and total lines open no extra position.
        assertEquals(2, document.getPositions().size());
        List<String> rows = TestFiles.readSheet(out, "Zusammenstellung");
        assertTrue(rows.containsAll(List.of(
                "01.02.03.01. | Aushub Baugrube maschinell | 120.00 | m³ | 2.10 | 0.00 | 2.10 | 252.00",
                "01.02.05.01. | " + GP_ROW_2)), rows.toString());
    }

    @Test
    void swietelskyDropsSectionNumberOnceHeaderFollows() throws Exception {
        // "01.02.03." and "Erdarbeiten" form a section heading before the one real position.
        Path pdf = TestFiles.writePdf(dir.resolve("lv.pdf"), List.of(
                "Swietelsky AG",
                "K7 Darstellung der Preisermittlung",
                "01.02.03.",
                "Erdarbeiten",
                "01.02.03.01. Aushub Baugrube maschinell 120,00 m³",
                "1001 Facharbeiter Erdbau 1/20 0,05 h 42,00 2,10 0,00 2,10",
                "2003 Hydraulikbagger 1/25 0,04 h 95,00 0,00 3,80 3,80",
                "Herstellkosten 2,10 3,80 5,90",
                "Einheitspreis je m³ 2,10 3,80 5,90",
                "Gesamtbetrag je 120,00 m³ 252,00 456,00 708,00",
                "Gesamtpreis in EUR 708,00"));
        Path out = dir.resolve("lv.xlsx");

        K7Document document = service.convert(pdf, null, out);

        // The section number must not survive as a position of its own.
        assertEquals(1, document.getPositions().size());
        K7Position position = document.getPositions().get(0);
        assertEquals("01.02.03.01.", position.getNumber());
        // The filter keeps just the two resource rows; their descriptions keep the fraction, such
        // as "1/20".
        assertEquals(List.of("1001 Facharbeiter Erdbau 1/20", "2003 Hydraulikbagger 1/25"),
                position.getDetailRows().stream().map(row -> row.getDescription())
                        .filter(text -> text.startsWith("1001") || text.startsWith("2003")).toList());
        assertTrue(TestFiles.readSheet(out, "Zusammenstellung").contains("01.02.03.01. | " + GP_ROW_1));
    }

    @Test
    void writesNoWorkbookWithoutPositions() throws Exception {
        // Text with no position in it at all.
        Path pdf = TestFiles.writePdf(dir.resolve("lv.pdf"), List.of("Musterbau GmbH", "Kein Leistungsverzeichnis"));
        Path out = dir.resolve("lv.xlsx");

        IllegalStateException ex = assertThrows(IllegalStateException.class, () -> service.convert(pdf, null, out));

        assertTrue(ex.getMessage().startsWith("Keine LV-Positionen im PDF erkannt."));
        // The failure comes before the output file is created.
        assertFalse(Files.exists(out));
    }
}
