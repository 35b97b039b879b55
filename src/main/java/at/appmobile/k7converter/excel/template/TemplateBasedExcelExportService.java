/*
 * Produces the output workbook from a template: it loads the template and makes sure a hidden copy
 * of the "Prüfexemplar" sheet exists as the block source. It rebuilds a "Report" sheet, then
 * rebuilds "Prüfexemplar" from row 4 down. Each position gets a block built from the hidden sheet
 * at the next free row and is then filled, and references elsewhere are updated using the
 * position's index. The leftover rows are trimmed, references are finalized and formulas are
 * flagged for recalculation before saving. The workbook is closed in every case, including on
 * exceptions.
 */
package at.appmobile.k7converter.excel.template;

import at.appmobile.k7converter.model.K7Document;
import at.appmobile.k7converter.model.K7LogEntry;
import at.appmobile.k7converter.model.K7Position;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TemplateBasedExcelExportService {

    /**
     * One collaborator set per service instance. The builder and writer share one layout
     * definition, and the builder uses the same SheetCopySupport as the row deletions below, so
     * its style cache lasts for the service's lifetime.
     */
    private final TemplateWorkbookService templateWorkbookService = new TemplateWorkbookService();
    private final PruefexemplarTemplateDefinition templateDefinition = new PruefexemplarTemplateDefinition();
    private final SheetCopySupport sheetCopySupport = new SheetCopySupport();
    private final PruefexemplarBlockBuilder blockBuilder =
            new PruefexemplarBlockBuilder(templateDefinition, sheetCopySupport);
    private final PruefexemplarBlockWriter blockWriter =
            new PruefexemplarBlockWriter(templateDefinition);
    private final PositionReferenceUpdater referenceUpdater = new PositionReferenceUpdater();

    public void export(K7Document document, Path templatePath, Path outputPath) throws IOException {
        XSSFWorkbook workbook = templateWorkbookService.loadTemplate(templatePath);

        try {
            // The hidden sheet is looked up only after this call. It is the source passed to
            // createBlock for every position, so it must exist before "Prüfexemplar" loses its
            // rows below.
            templateWorkbookService.ensureHiddenTemplateSheet(
                    workbook,
                    PruefexemplarTemplateDefinition.PRUEFEXEMPLAR_SHEET,
                    PruefexemplarTemplateDefinition.HIDDEN_TEMPLATE_SHEET
            );

            XSSFSheet targetSheet = workbook.getSheet(PruefexemplarTemplateDefinition.PRUEFEXEMPLAR_SHEET);
            XSSFSheet templateSheet = workbook.getSheet(PruefexemplarTemplateDefinition.HIDDEN_TEMPLATE_SHEET);

            if (targetSheet == null) {
                throw new IllegalArgumentException("Blatt nicht gefunden: " + PruefexemplarTemplateDefinition.PRUEFEXEMPLAR_SHEET);
            }
            if (templateSheet == null) {
                throw new IllegalArgumentException("Hidden Template-Blatt nicht gefunden.");
            }

            // Runs before any row is deleted or written; the matching finalizeSheets call comes
            // after the last block.
            referenceUpdater.prepareSheets(workbook);

            writeReportSheet(workbook, document);

            // ab der Ausgangsposition alles löschen
            sheetCopySupport.deleteRows(targetSheet, templateDefinition.getTemplateBlockStartRow(), targetSheet.getLastRowNum());

            int nextBlockStartRow = templateDefinition.getTemplateBlockStartRow();
            for (int i = 0; i < document.getPositions().size(); i++) {
                K7Position position = document.getPositions().get(i);
                // The detail count comes from the block writer, so the block built next has
                // exactly as many detail rows as the writer fills.
                int detailRowCount = blockWriter.getWritableRowCount(position);
                PruefexemplarBlockContext blockContext = blockBuilder.createBlock(templateSheet, targetSheet, nextBlockStartRow, detailRowCount);
                blockWriter.writePositionBlock(targetSheet, blockContext, position);
                // The index i identifies the position's place in document order for the reference
                // update.
                referenceUpdater.updateForPosition(workbook, i, position, blockContext);
                // nächster Block beginnt direkt nach dem aktuellen
                nextBlockStartRow = blockContext.getBlockEndRow() + 1;
            }

            // nach dem letzten Block alles löschen
            sheetCopySupport.deleteRows(targetSheet, nextBlockStartRow, targetSheet.getLastRowNum());

            referenceUpdater.finalizeSheets(workbook, document.getPositions().size());
            // Formulas are written as text without cached results; this flag makes Excel compute
            // them when the file is opened.
            workbook.setForceFormulaRecalculation(true);
            templateWorkbookService.saveWorkbook(workbook, outputPath);
        } finally {
            workbook.close();
        }
    }

    /**
     * Reuses or creates the "Report" sheet and empties it. Row 0 is a title, row 1 holds column
     * headings, and data starts at row 2. A null document leaves just those two rows. Otherwise it
     * writes file, parser, export count, the total check, a position-status heading, one row per
     * non-null position, then every log entry, each as category, step and message.
     */
    private void writeReportSheet(XSSFWorkbook workbook, K7Document document) {
        XSSFSheet report = workbook.getSheet("Report");
        if (report == null) {
            report = workbook.createSheet("Report");
        }

        clearSheet(report);

        setString(report, 0, 0, "K7Blattkonverter Ausgabe:");
        setString(report, 1, 0, "Einstufung");
        setString(report, 1, 1, "Prozess");
        setString(report, 1, 2, "Meldung");

        int rowIndex = 2;
        if (document != null) {
            setString(report, rowIndex, 0, "Info");
            setString(report, rowIndex, 1, "Datei");
            setString(report, rowIndex, 2, document.getSourceFileName());
            rowIndex++;

            setString(report, rowIndex, 0, "Info");
            setString(report, rowIndex, 1, "Parser");
            setString(report, rowIndex, 2, document.getParserName());
            rowIndex++;

            setString(report, rowIndex, 0, "Info");
            setString(report, rowIndex, 1, "Export");
            setString(report, rowIndex, 2, "Positionen exportiert: " + document.getPositions().size());
            rowIndex++;

            // The category is the validation status name, or "Info" when no status is set.
            setString(report, rowIndex, 0,
                    document.getValidationStatus() == null ? "Info" : document.getValidationStatus().name());
            setString(report, rowIndex, 1, "Kontrolle");
            setString(report, rowIndex, 2,
                    String.format(Locale.GERMANY,
                            "PDF-Summe: %s EUR | Positionssumme: %s EUR | Differenz: %s EUR",
                            formatOptional(document.getExpectedPdfTotal()),
                            formatOptional(document.getParsedPositionTotal()),
                            formatOptional(document.getValidationDifference())));
            rowIndex++;

            setString(report, rowIndex, 0, "Info");
            setString(report, rowIndex, 1, "Positionsstatus");
            setString(report, rowIndex, 2, "Nummer | Confidence | Status | Hinweise");
            rowIndex++;

            for (K7Position position : document.getPositions()) {
                if (position == null) {
                    continue;
                }

                String hints = position.getRecognitionWarnings() != null && !position.getRecognitionWarnings().isEmpty()
                        ? String.join("; ", position.getRecognitionWarnings())
                        : "";
                setString(report, rowIndex, 0,
                        position.getRecognitionStatus() == null ? "Info" : position.getRecognitionStatus().name());
                setString(report, rowIndex, 1, "Position");
                // For example "3.1 | 87% | OK | missing unit": the confidence must be an integer
                // for %d, and "%%" prints a literal percent sign.
                setString(report, rowIndex, 2,
                        String.format(Locale.GERMANY,
                                "%s | %d%% | %s | %s",
                                position.getNumber(),
                                position.getConfidenceScore(),
                                position.getRecognitionStatus(),
                                hints));
                rowIndex++;
            }

            for (K7LogEntry log : document.getLogs()) {
                setString(report, rowIndex, 0, log.getLevel() == null ? "Info" : log.getLevel().name());
                setString(report, rowIndex, 1, log.getStep());
                setString(report, rowIndex, 2, log.getMessage());
                rowIndex++;
            }
        }

        // Widths are in 1/256 of a character, so the columns are 18, 26 and 90 characters wide.
        report.setColumnWidth(0, 256 * 18);
        report.setColumnWidth(1, 256 * 26);
        report.setColumnWidth(2, 256 * 90);
    }

    /**
     * Null becomes a dash. Otherwise the German locale gives two decimals with a comma and no
     * grouping, e.g. 1234.5 becomes "1234,50".
     */
    private String formatOptional(Double value) {
        if (value == null) {
            return "—";
        }
        return String.format(Locale.GERMANY, "%.2f", value);
    }

    private void clearSheet(XSSFSheet sheet) {
        if (sheet == null) {
            return;
        }
        // Removes rows from the bottom up; column widths and merged regions of the sheet are not
        // touched.
        for (int rowIndex = sheet.getLastRowNum(); rowIndex >= 0; rowIndex--) {
            Row row = sheet.getRow(rowIndex);
            if (row != null) {
                sheet.removeRow(row);
            }
        }
    }

    private void setString(XSSFSheet sheet, int rowIndex, int columnIndex, String value) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }

        Cell cell = row.getCell(columnIndex);
        if (cell == null) {
            cell = row.createCell(columnIndex);
        }

        // A formula is removed first so the cell ends up holding only the plain value; failures
        // are ignored.
        if (cell.getCellType() == CellType.FORMULA) {
            try {
                cell.removeFormula();
            } catch (Exception ignored) {
                // ignore
            }
        }

        // Null or blank text leaves an empty cell rather than an empty string.
        if (value == null || value.isBlank()) {
            cell.setBlank();
        } else {
            cell.setCellValue(value);
        }
    }

    /**
     * Uses the detail rows, plus one extra row when a PDF summary unit-price line is present.
     * Without detail rows it uses the text rows, otherwise 1. Example: 5 detail rows with a "UPos"
     * line and a unit price total give 6.
     */
    private int calculateDetailRowCount(K7Position position) {
        if (position == null) {
            return 1;
        }
        if (position.getDetailRows() != null && !position.getDetailRows().isEmpty()) {
            int count = position.getDetailRows().size();
            return usesPdfSummaryUnitPrice(position) ? count + 1 : count;
        }
        if (position.getTextRows() != null && !position.getTextRows().isEmpty()) {
            return position.getTextRows().size();
        }
        return 1;
    }

    /**
     * True only if a unit price total exists and a detail row's trimmed text starts with "UPos" or
     * "Rundungsausgleich". The raw text is used, falling back to the description when the raw text
     * is blank. The check is case-sensitive.
     */
    private boolean usesPdfSummaryUnitPrice(K7Position position) {
        if (position == null || position.getUnitPriceTotal() == null || position.getDetailRows() == null) {
            return false;
        }
        return position.getDetailRows().stream().anyMatch(row -> {
            if (row == null) {
                return false;
            }
            String raw = row.getRawText() != null && !row.getRawText().isBlank()
                    ? row.getRawText()
                    : row.getDescription();
            if (raw == null) {
                return false;
            }
            String normalized = raw.trim();
            return normalized.startsWith("UPos") || normalized.startsWith("Rundungsausgleich");
        });
    }
}
