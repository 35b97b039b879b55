/*
 * Runs MainApp.main in the same process with stdout and stderr captured, then checks what it
 * prints and writes. One test converts a generated PDF, then checks the console lines and rows of
 * the Zusammenstellung, Vergleich, Prüfexemplar and Report sheets. The other checks two cases that
 * must not convert: a missing --out prints usage, and a missing PDF prints an error and creates no
 * output file.
 */
package at.appmobile.k7converter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainAppTest {

    @TempDir
    Path dir;

    @Test
    void convertsPdfToWorkbookFromCommandLine() throws Exception {
        Path pdf = TestFiles.writePdf(dir.resolve("lv.pdf"),
                TestFiles.k7Lines("PORR Bau GmbH", "01.02.03.01.", "01.02.03.02.", "für"));
        Path out = dir.resolve("lv.xlsx");

        // Options are passed in --name=value form.
        String[] output = run("--pdf=" + pdf, "--out=" + out);

        assertTrue(output[0].contains("Parserprofil erkannt: PORR/Standard"), output[0]);
        assertTrue(output[0].contains("Position: 01.02.03.01. Aushub Baugrube maschinell"), output[0]);
        assertTrue(output[0].contains("Fertig. Positionen erkannt: 2"), output[0]);
        // Each position price is quantity times unit price, and the unit price is wage plus other:
        // 2.10 + 3.80 = 5.90 and 120.00 × 5.90 = 708.00. Likewise 21.00 + 180.00 = 201.00 and 4.00
        // × 201.00 = 804.00.
        assertTrue(TestFiles.readSheet(out, "Zusammenstellung").containsAll(List.of(
                "01.02.03.01. | Aushub Baugrube maschinell | 120.00 | m³ | 2.10 | 3.80 | 5.90 | 708.00",
                "01.02.03.02. | Schachtabdeckung versetzen | 4.00 | Stück | 21.00 | 180.00 | 201.00 | 804.00")));
        // The same values appear twice, one block per side of the comparison, and the expected
        // text ends with an empty last cell.
        assertTrue(TestFiles.readSheet(out, "Vergleich").contains(
                "01.02.03.02. | Schachtabdeckung versetzen | 4.00 | Stück | 21.00 | 180.00 | 201.00 | 804.00"
                        + " | 4.00 | Stück | 21.00 | 180.00 | 201.00 | 804.00 | "));
        List<String> pruefexemplar = TestFiles.readSheet(out, "Prüfexemplar");
        assertTrue(pruefexemplar.contains("K 1001 Facharbeiter Erdbau | 0.05 | h | 42.00 | 2.10 | 0.00 | 2.10"
                + " | K 1001 Facharbeiter Erdbau | 0.05 | h | 42.00 | 2.10 | 0.00 | 2.10"), pruefexemplar.toString());
        // The totals add up: 120 × 2.10 = 252.00 and 120 × 3.80 = 456.00, and 252.00 + 456.00 =
        // 708.00, matching the position price on Zusammenstellung.
        assertTrue(pruefexemplar.contains("Positionspreis gefordert | 252.00 | 456.00 | 708.00"
                + " | Positionspreis anerkannt | 252.00 | 456.00 | 708.00"), pruefexemplar.toString());
        assertTrue(TestFiles.readSheet(out, "Report").contains("Info | Parser | PORR"));
    }

    @Test
    void printsUsageOrErrorInsteadOfConverting() throws Exception {
        Path out = dir.resolve("lv.xlsx");

        // With no --out given, nothing is converted and the usage text goes to stdout.
        String[] usage = run("--pdf=lv.pdf");
        assertTrue(usage[0].startsWith("Verwendung:"), usage[0]);

        String[] missing = run("--pdf=" + dir.resolve("fehlt.pdf"), "--out=" + out);
        assertTrue(missing[1].contains("Fehler bei der Konvertierung:"), missing[1]);
        assertTrue(missing[1].contains("PDF-Datei wurde nicht gefunden: " + dir.resolve("fehlt.pdf")), missing[1]);
        // A failed conversion must not leave an output file behind.
        assertFalse(Files.exists(out));
    }

    /**
     * Runs MainApp and returns what it printed to stdout and stderr.
     */
    private String[] run(String... args) {
        // Both streams are saved here and restored in finally, so a main that throws does not
        // leave later output going into these buffers.
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        try {
            // Autoflush and UTF-8 are used on both writing and reading, so texts with umlauts
            // compare correctly.
            System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
            MainApp.main(args);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        return new String[]{out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8)};
    }
}
