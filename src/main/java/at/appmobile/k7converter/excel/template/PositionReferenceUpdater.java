/*
 * Fills the two summary sheets named in PruefexemplarTemplateDefinition with one row per exported
 * position, each linking by formula to that position's block on the Prüfexemplar sheet. Callers
 * run prepareSheets first, which blanks the old position area. They then call updateForPosition
 * once per position, which writes that position's number, title and references using the row
 * layout from PruefexemplarBlockContext. Last comes finalizeSheets, which sets column widths,
 * wraps and sizes description rows, rewrites the GP header cells and flags formulas for
 * recalculation. The object keeps no state between calls; everything lives in the workbook.
 */
package at.appmobile.k7converter.excel.template;

import at.appmobile.k7converter.model.K7Position;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Aktualisiert die zentralen internen Uebersichtsblaetter der Vorlage.
 */
public class PositionReferenceUpdater {

    /**
     * Zero-based row indexes, so position 0 lands in spreadsheet row 4 here and row 8 on the
     * comparison sheet.
     */
    private static final int ZUSAMMENSTELLUNG_FIRST_POSITION_ROW = 3;
    private static final int VERGLEICH_FIRST_POSITION_ROW = 7;
    /**
     * Clearing runs down to at least this zero-based row, or to the sheet's last row if that is
     * further.
     */
    private static final int CLEAR_UNTIL_ROW = 400;
    /**
     * Single-quoted sheet name used as the prefix of every generated cross-sheet reference.
     */
    private static final String PRUEFEXEMPLAR_FORMULA_SHEET = "'Prüfexemplar'";

    /**
     * Blanks values and formulas while keeping cell styles, so the template's formatting survives
     * for the rows written next.
     */
    public void prepareSheets(XSSFWorkbook workbook) {
        if (workbook == null) {
            return;
        }
        clearZusammenstellung(workbook.getSheet(PruefexemplarTemplateDefinition.ZUSAMMENSTELLUNG_SHEET));
        clearVergleich(workbook.getSheet(PruefexemplarTemplateDefinition.VERGLEICH_SHEET));
    }

    /**
     * A negative index or any null argument makes this a no-op. Position i goes to zero-based row
     * 3+i on the summary sheet and 7+i on the comparison sheet.
     */
    public void updateForPosition(
            XSSFWorkbook workbook,
            int positionIndex,
            K7Position position,
            PruefexemplarBlockContext pruefContext
    ) {
        if (workbook == null || positionIndex < 0 || position == null || pruefContext == null) {
            return;
        }

        updateZusammenstellung(
                workbook.getSheet(PruefexemplarTemplateDefinition.ZUSAMMENSTELLUNG_SHEET),
                positionIndex,
                position,
                pruefContext
        );

        updateVergleich(
                workbook.getSheet(PruefexemplarTemplateDefinition.VERGLEICH_SHEET),
                positionIndex,
                position,
                pruefContext
        );
    }

    /**
     * A negative count is treated as 0. Header hints and the recalculation flag are applied even
     * when both sheets are missing.
     */
    public void finalizeSheets(XSSFWorkbook workbook, int exportedPositions) {
        if (workbook == null) {
            return;
        }
        int safeExportedPositions = Math.max(exportedPositions, 0);

        Sheet zusammenstellung = workbook.getSheet(PruefexemplarTemplateDefinition.ZUSAMMENSTELLUNG_SHEET);
        if (zusammenstellung != null) {
            finalizeZusammenstellung(zusammenstellung, safeExportedPositions);
        }

        Sheet vergleich = workbook.getSheet(PruefexemplarTemplateDefinition.VERGLEICH_SHEET);
        if (vergleich != null) {
            finalizeVergleich(vergleich, safeExportedPositions);
        }

        writeGpHeaderHints(zusammenstellung, vergleich);
        forceFormulaRecalculation(workbook);
    }

    private void clearZusammenstellung(Sheet sheet) {
        if (sheet == null) {
            return;
        }
        // Columns A to H (indexes 0 to 7).
        clearRange(sheet, ZUSAMMENSTELLUNG_FIRST_POSITION_ROW, Math.max(CLEAR_UNTIL_ROW, sheet.getLastRowNum()), 0, 7);
    }

    private void clearVergleich(Sheet sheet) {
        if (sheet == null) {
            return;
        }
        // Nur die Spalten A bis O löschen.
        clearRange(sheet, VERGLEICH_FIRST_POSITION_ROW, Math.max(CLEAR_UNTIL_ROW, sheet.getLastRowNum()), 0, 14);
    }

    /**
     * Both bounds are inclusive, and rows or cells that do not exist are skipped rather than
     * created.
     */
    private void clearRange(Sheet sheet, int startRow, int endRow, int startColumn, int endColumn) {
        for (int rowIndex = startRow; rowIndex <= endRow; rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            if (row == null) {
                continue;
            }
            for (int col = startColumn; col <= endColumn; col++) {
                Cell cell = row.getCell(col);
                if (cell != null) {
                    clearCell(cell);
                }
            }
        }
    }

    private void updateZusammenstellung(
            Sheet sheet,
            int positionIndex,
            K7Position position,
            PruefexemplarBlockContext context
    ) {
        if (sheet == null || position == null || context == null) {
            return;
        }

        // Example: positionIndex 2 gives rowIndex 5 and excelRow 6. The context rows are
        // zero-based, so toExcelRowNumber adds one for the A1-style references below.
        int rowIndex = ZUSAMMENSTELLUNG_FIRST_POSITION_ROW + positionIndex;
        // Rows after the first position row take over that row's height and cell styles.
        Row row = getOrCreateStyledRow(sheet, rowIndex, ZUSAMMENSTELLUNG_FIRST_POSITION_ROW);

        int excelRow = rowIndex + 1;

        int quantityRow = context.toExcelRowNumber(context.getQuantityRow());
        int unitPriceRow = context.toExcelRowNumber(context.getUnitPriceRow());
        int positionPriceRow = context.toExcelRowNumber(context.getPositionPriceRow());

        setString(row, 0, normalizePositionNumber(position.getNumber()));
        setString(row, 1, position.getTitle());

        // Menge / Einheit / EP / Gesamt dynamisch aus Prüfexemplar ziehen.
        setFormula(row, 2, ref("I", quantityRow));
        setFormula(row, 3, ref("K", quantityRow));
        setFormula(row, 4, ref("L", unitPriceRow));
        setFormula(row, 5, ref("M", unitPriceRow));
        setFormula(row, 6, ref("N", unitPriceRow));

        // Positionspreis aus dem Prüfexemplar; bei Fehler Preis * Menge dieser Zeile.
        setFormula(row, 7, ref("N", positionPriceRow, "G" + excelRow + "*C" + excelRow));
    }

    private void updateVergleich(
            Sheet sheet,
            int positionIndex,
            K7Position position,
            PruefexemplarBlockContext context
    ) {
        if (sheet == null || position == null || context == null) {
            return;
        }

        int rowIndex = VERGLEICH_FIRST_POSITION_ROW + positionIndex;
        Row row = getOrCreateStyledRow(sheet, rowIndex, VERGLEICH_FIRST_POSITION_ROW);

        int quantityRow = context.toExcelRowNumber(context.getQuantityRow());
        int unitPriceRow = context.toExcelRowNumber(context.getUnitPriceRow());
        int positionPriceRow = context.toExcelRowNumber(context.getPositionPriceRow());

        setString(row, 0, normalizePositionNumber(position.getNumber()));
        setString(row, 1, position.getTitle());

        // Linke Seite: Ausschreibung
        setFormula(row, 2, ref("B", quantityRow));
        setFormula(row, 3, ref("D", quantityRow));
        setFormula(row, 4, ref("E", unitPriceRow));
        setFormula(row, 5, ref("F", unitPriceRow));
        setFormula(row, 6, ref("G", unitPriceRow));
        setFormula(row, 7, ref("G", positionPriceRow));

        // Rechte Seite: Fremdangebot
        setFormula(row, 8, ref("I", quantityRow));
        setFormula(row, 9, ref("K", quantityRow));
        setFormula(row, 10, ref("L", unitPriceRow));
        setFormula(row, 11, ref("M", unitPriceRow));
        setFormula(row, 12, ref("N", unitPriceRow));
        // Unlike the summary sheet, the position price here has no IFERROR fallback.
        setFormula(row, 13, ref("N", positionPriceRow));

        // Freitextbereich bleibt leer.
        setString(row, 14, "");
    }

    /**
     * Example: " 01.02 " becomes "01.02.", and "01.02." stays unchanged. "1.2" and "01" stay as
     * they are, because the pattern needs two-digit groups and at least one dotted group. Null
     * becomes an empty string.
     */
    private String normalizePositionNumber(String number) {
        if (number == null) {
            return "";
        }
        String trimmed = number.trim();
        // Positionsnummern wie 01.02 werden immer mit Endpunkt dargestellt.
        if (trimmed.matches("\\d{2}(?:\\.\\d{2})+\\.?")) {
            return trimmed.endsWith(".") ? trimmed : trimmed + ".";
        }
        return trimmed;
    }

    /**
     * Example: ref("I", 12) gives 'Prüfexemplar'!I12.
     */
    private String ref(String column, int excelRow) {
        return PRUEFEXEMPLAR_FORMULA_SHEET + "!" + column + excelRow;
    }

    private String ref(String column, int excelRow, String fallbackFormula) {
        return "IFERROR(" + ref(column, excelRow) + "," + fallbackFormula + ")";
    }

    /**
     * Targets zero-based rows 1 and 2 in column H on the summary sheet, and rows 5 and 6 in
     * columns H and N on the comparison sheet. Only cells already present in the template are
     * overwritten.
     */
    private void writeGpHeaderHints(Sheet zusammenstellung, Sheet vergleich) {
        if (zusammenstellung != null) {
            setHeaderIfCellExists(zusammenstellung, 1, 7, "GP / Positionspreis [€]");
            setHeaderIfCellExists(zusammenstellung, 2, 7, "GP / Gesamt");
        }

        if (vergleich != null) {
            setHeaderIfCellExists(vergleich, 5, 7, "GP / Positionspreis [€]");
            setHeaderIfCellExists(vergleich, 5, 13, "GP / Positionspreis [€]");
            setHeaderIfCellExists(vergleich, 6, 7, "GP / Gesamt");
            setHeaderIfCellExists(vergleich, 6, 13, "GP / Gesamt");
        }
    }

    /**
     * The cell is blanked before the text is written, so any formula is removed and its style is
     * kept.
     */
    private void setHeaderIfCellExists(Sheet sheet, int rowIndex, int columnIndex, String value) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            return;
        }
        Cell cell = row.getCell(columnIndex);
        if (cell == null) {
            return;
        }
        clearCell(cell);
        cell.setCellValue(value);
    }

    /**
     * Widths are given in characters. The description column B is wrapped and its height estimated
     * at 32 characters per line. A row without a B cell gets 20 points.
     */
    private void finalizeZusammenstellung(Sheet sheet, int exportedPositions) {
        setColumnWidth(sheet, 0, 18);
        setColumnWidth(sheet, 1, 55);
        setColumnWidth(sheet, 2, 12);
        setColumnWidth(sheet, 3, 10);
        setColumnWidth(sheet, 4, 14);
        setColumnWidth(sheet, 5, 14);
        setColumnWidth(sheet, 6, 16);
        setColumnWidth(sheet, 7, 16);

        for (int i = 0; i < exportedPositions; i++) {
            int rowIndex = ZUSAMMENSTELLUNG_FIRST_POSITION_ROW + i;
            Row row = sheet.getRow(rowIndex);
            if (row == null) {
                continue;
            }

            Cell descriptionCell = row.getCell(1);
            if (descriptionCell != null) {
                applyWrappedStyle(descriptionCell);
                String text = safeStringValue(descriptionCell);
                row.setHeightInPoints(calculateRowHeight(text, 32));
            } else {
                row.setHeightInPoints(20f);
            }
        }
    }

    /**
     * Same formatting as the summary sheet, but with 42 characters per line. Rows without a
     * description cell keep their current height.
     */
    private void finalizeVergleich(Sheet sheet, int exportedPositions) {
        setColumnWidth(sheet, 0, 16);
        setColumnWidth(sheet, 1, 42);
        setColumnWidth(sheet, 2, 10);
        setColumnWidth(sheet, 3, 8);
        setColumnWidth(sheet, 4, 13);
        setColumnWidth(sheet, 5, 13);
        setColumnWidth(sheet, 6, 14);
        setColumnWidth(sheet, 7, 15);

        setColumnWidth(sheet, 8, 10);
        setColumnWidth(sheet, 9, 8);
        setColumnWidth(sheet, 10, 13);
        setColumnWidth(sheet, 11, 13);
        setColumnWidth(sheet, 12, 14);
        setColumnWidth(sheet, 13, 15);

        setColumnWidth(sheet, 14, 28);

        for (int i = 0; i < exportedPositions; i++) {
            int rowIndex = VERGLEICH_FIRST_POSITION_ROW + i;
            Row row = sheet.getRow(rowIndex);
            if (row == null) {
                continue;
            }

            Cell descriptionCell = row.getCell(1);
            if (descriptionCell != null) {
                applyWrappedStyle(descriptionCell);
                String text = safeStringValue(descriptionCell);
                row.setHeightInPoints(calculateRowHeight(text, 42));
            }
        }
    }

    /**
     * The row is returned untouched when it is the style source itself or the source row does not
     * exist. Otherwise it copies the source height and assigns the same style object to each
     * column where the source has a cell, creating target cells as needed. Cell values are not
     * touched.
     */
    private Row getOrCreateStyledRow(Sheet sheet, int rowIndex, int styleSourceRowIndex) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }

        Row styleRow = sheet.getRow(styleSourceRowIndex);
        if (styleRow == null || rowIndex == styleSourceRowIndex) {
            return row;
        }

        row.setHeight(styleRow.getHeight());

        short firstCell = styleRow.getFirstCellNum();
        short lastCell = styleRow.getLastCellNum();
        // Both numbers are -1 when the source row has no cells.
        if (firstCell < 0 || lastCell < 0) {
            return row;
        }

        for (int col = firstCell; col < lastCell; col++) {
            Cell styleCell = styleRow.getCell(col);
            if (styleCell == null) {
                continue;
            }
            Cell targetCell = row.getCell(col);
            if (targetCell == null) {
                targetCell = row.createCell(col);
            }
            targetCell.setCellStyle(styleCell.getCellStyle());
        }

        return row;
    }

    /**
     * Null is written as an empty string, and other values are trimmed.
     */
    private void setString(Row row, int columnIndex, String value) {
        Cell cell = getOrCreateCell(row, columnIndex);
        clearCell(cell);
        cell.setCellValue(value == null ? "" : value.trim());
    }

    /**
     * The leading = is removed because POI takes formulas without it. A null or blank formula
     * becomes 0.
     */
    private void setFormula(Row row, int columnIndex, String formula) {
        Cell cell = getOrCreateCell(row, columnIndex);
        clearCell(cell);
        cell.setCellFormula(stripEquals(formula));
    }

    private String stripEquals(String formula) {
        if (formula == null || formula.isBlank()) {
            return "0";
        }
        return formula.startsWith("=") ? formula.substring(1) : formula;
    }

    private Cell getOrCreateCell(Row row, int columnIndex) {
        Cell cell = row.getCell(columnIndex);
        if (cell == null) {
            cell = row.createCell(columnIndex);
        }
        return cell;
    }

    /**
     * Failures while removing a formula are ignored. setBlank then drops the value but keeps the
     * cell style.
     */
    private void clearCell(Cell cell) {
        if (cell == null) {
            return;
        }
        if (cell.getCellType() == CellType.FORMULA) {
            try {
                cell.removeFormula();
            } catch (Exception ignored) {
            }
        }
        cell.setBlank();
    }

    private void setColumnWidth(Sheet sheet, int columnIndex, int characters) {
        if (sheet == null) {
            return;
        }
        // POI measures width in 1/256 of a character. The count is clamped to 1..255, so 18
        // characters gives 4608.
        sheet.setColumnWidth(columnIndex, Math.min(Math.max(characters, 1), 255) * 256);
    }

    /**
     * Clones the style instead of editing it, so other cells sharing the original style stay
     * unwrapped. Each call adds one new style to the workbook.
     */
    private void applyWrappedStyle(Cell cell) {
        if (cell == null) {
            return;
        }
        CellStyle original = cell.getCellStyle();
        Workbook workbook = cell.getSheet().getWorkbook();
        CellStyle wrapped = workbook.createCellStyle();
        wrapped.cloneStyleFrom(original);
        wrapped.setWrapText(true);
        cell.setCellStyle(wrapped);
    }

    /**
     * Numbers come back in Double text form (3 gives "3.0"). Formula and other cell types, as well
     * as read failures, yield an empty string.
     */
    private String safeStringValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        try {
            if (cell.getCellType() == CellType.STRING) {
                return cell.getStringCellValue();
            }
            if (cell.getCellType() == CellType.NUMERIC) {
                return String.valueOf(cell.getNumericCellValue());
            }
            if (cell.getCellType() == CellType.BOOLEAN) {
                return String.valueOf(cell.getBooleanCellValue());
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Example: 70 characters without line breaks at 32 per line gives ceil(70/32) = 3 lines, so 54
     * points. The line-break count (using split with -1, which keeps trailing empty lines) is used
     * when it is larger. The result is clamped to 20..140 points, and blank text gives 20.
     */
    private float calculateRowHeight(String text, int approxCharsPerLine) {
        if (text == null || text.trim().isEmpty()) {
            return 20f;
        }

        int explicitLines = text.split("\\R", -1).length;
        int estimatedLines = Math.max(1, (int) Math.ceil((double) text.length() / Math.max(approxCharsPerLine, 1)));
        int totalLines = Math.max(explicitLines, estimatedLines);

        return Math.max(20f, Math.min(140f, totalLines * 18f));
    }

    /**
     * Sets the flag on the workbook and on every sheet so the formulas written above are
     * recalculated when the file is opened. Any exception is swallowed.
     */
    private void forceFormulaRecalculation(XSSFWorkbook workbook) {
        try {
            workbook.setForceFormulaRecalculation(true);
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                if (sheet != null) {
                    sheet.setForceFormulaRecalculation(true);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
