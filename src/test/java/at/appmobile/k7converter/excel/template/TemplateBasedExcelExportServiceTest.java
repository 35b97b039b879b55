/*
 * Checks that the template export refuses a template path that does not exist and a workbook
 * without the source sheet it needs, each with an IllegalArgumentException and a fixed message;
 * the second case also checks that no output file is left behind.
 */
package at.appmobile.k7converter.excel.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.appmobile.k7converter.model.K7Document;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateBasedExcelExportServiceTest {

    @TempDir
    Path dir;

    private final TemplateBasedExcelExportService service = new TemplateBasedExcelExportService();

    @Test
    void missingTemplateFileIsRejected() {
        // The file is never created in the fresh temp folder, so the path does not exist; the
        // message is compared by prefix because the path that follows it depends on the temp
        // folder.
        Path template = dir.resolve("fehlt.xlsx");

        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                () -> service.export(new K7Document(), template, dir.resolve("lv.xlsx")));

        assertTrue(ex.getMessage().startsWith("Template-Datei wurde nicht gefunden: "), ex.getMessage());
    }

    @Test
    void templateWithoutPruefexemplarSheetIsRejected() throws Exception {
        Path template = dir.resolve("vorlage.xlsx");
        // A real workbook on disk that holds only the other sheet, so the service gets past the
        // file check and fails on the missing sheet.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream output = Files.newOutputStream(template)) {
            workbook.createSheet("Zusammenstellung");
            workbook.write(output);
        }
        Path out = dir.resolve("lv.xlsx");

        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                () -> service.export(new K7Document(), template, out));

        assertEquals("Quellblatt nicht gefunden: Prüfexemplar", ex.getMessage());
        // The refusal must come before anything is written to the output path.
        assertFalse(Files.exists(out));
    }
}
