/*
 * Copies, inserts and deletes row ranges in POI spreadsheets so that template row blocks can be
 * cloned into another sheet. Row copies carry height, cell values, a per-workbook cached clone of
 * each style, comments and hyperlinks. Formula text is rewritten so that relative row references
 * move by the same distance as the row. Merged regions are copied in a separate call, and
 * deletions also drop merged regions that touch the deleted rows. One instance keeps a style
 * cache, so reusing the instance across copies into a workbook reuses cloned styles.
 */
package at.appmobile.k7converter.excel.template;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class SheetCopySupport {

    /**
     * Key is the target workbook's identity hash plus the source style index. Each source style is
     * cloned once per target workbook and reused for every later cell.
     */
    private final Map<String, CellStyle> styleCache = new HashMap<>();
    /**
     * Groups: 1 is an optional sheet prefix ("Name!" or "'Any Name'!"), 2 and 4 are optional "$"
     * markers, 3 is a column of 1 to 3 uppercase letters, and 5 is the row digits. The lookbehind
     * stops a match from starting inside a longer name.
     */
    private static final Pattern CELL_REFERENCE_PATTERN = Pattern.compile("(?<![A-Za-z0-9_])((?:'[^']+'|[A-Za-z0-9_]+)!)?(\\$?)([A-Z]{1,3})(\\$?)(\\d+)");

    /**
     * Moves every row from startRow down by rowCount, leaving empty rows at the gap. If startRow
     * is past the last row, nothing exists to move and nothing changes.
     */
    public void insertRows(XSSFSheet sheet, int startRow, int rowCount) {
        if (sheet == null || rowCount <= 0) {
            return;
        }

        int lastRow = sheet.getLastRowNum();
        if (startRow <= lastRow) {
            sheet.shiftRows(startRow, lastRow, rowCount, true, false);
        }
    }

    /**
     * Deletes the inclusive range and moves the rows below up, so the sheet closes the gap. endRow
     * is clamped to the last row, so passing getLastRowNum() or more clears everything from
     * startRow.
     */
    public void deleteRows(XSSFSheet sheet, int startRow, int endRow) {
        if (sheet == null || startRow < 0 || endRow < startRow) {
            return;
        }

        int lastRow = sheet.getLastRowNum();
        if (startRow > lastRow) {
            return;
        }

        int safeEndRow = Math.min(endRow, lastRow);
        // Merged regions that overlap the range are dropped first, so none is left pointing at
        // deleted or moved rows.
        removeMergedRegionsInRange(sheet, startRow, safeEndRow);

        int rowCount = safeEndRow - startRow + 1;
        for (int rowIndex = startRow; rowIndex <= safeEndRow; rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            if (row != null) {
                sheet.removeRow(row);
            }
        }

        // Example: lastRow 30 and rows 4 to 10 give rowCount 7. Rows 11 to 30 move to 4 to 23,
        // then rows from max(4, 24) = 24 up to 30 are removed, in case the shift left any behind.
        if (safeEndRow < lastRow) {
            sheet.shiftRows(safeEndRow + 1, lastRow, -rowCount, true, false);
            int cleanupStart = Math.max(startRow, lastRow - rowCount + 1);
            for (int rowIndex = cleanupStart; rowIndex <= lastRow; rowIndex++) {
                Row row = sheet.getRow(rowIndex);
                if (row != null) {
                    sheet.removeRow(row);
                }
            }
        }
    }

    private void removeMergedRegionsInRange(Sheet sheet, int startRow, int endRow) {
        if (sheet == null) {
            return;
        }

        // Iterates backwards because each removal moves the indexes of later regions down by one.
        for (int i = sheet.getNumMergedRegions() - 1; i >= 0; i--) {
            CellRangeAddress region = sheet.getMergedRegion(i);
            if (region.getLastRow() >= startRow && region.getFirstRow() <= endRow) {
                sheet.removeMergedRegion(i);
            }
        }
    }

    /**
     * Copies inclusive source rows so that sourceStartRow lands at targetStartRow. The same offset
     * moves relative formula rows. Source rows that do not exist are skipped, so the matching
     * target rows keep whatever they held. Merged regions are not copied here.
     */
    public void copyRowRange(XSSFSheet sourceSheet, XSSFSheet targetSheet,
                             int sourceStartRow, int sourceEndRow, int targetStartRow) {
        if (sourceSheet == null || targetSheet == null || sourceStartRow > sourceEndRow) {
            return;
        }

        int rowOffset = targetStartRow - sourceStartRow;
        for (int sourceRowIndex = sourceStartRow; sourceRowIndex <= sourceEndRow; sourceRowIndex++) {
            Row sourceRow = sourceSheet.getRow(sourceRowIndex);
            if (sourceRow == null) {
                continue;
            }

            int targetRowIndex = sourceRowIndex + rowOffset;
            Row targetRow = targetSheet.getRow(targetRowIndex);
            if (targetRow == null) {
                targetRow = targetSheet.createRow(targetRowIndex);
            }

            copyRow(sourceRow, targetRow, rowOffset);
        }
    }

    /**
     * Copies only regions lying fully inside the source range, moved by the same row offset with
     * columns unchanged. Regions crossing the range edge are not copied.
     */
    public void copyMergedRegions(XSSFSheet sourceSheet, XSSFSheet targetSheet,
                                  int sourceStartRow, int sourceEndRow, int targetStartRow) {
        if (sourceSheet == null || targetSheet == null || sourceStartRow > sourceEndRow) {
            return;
        }

        int rowOffset = targetStartRow - sourceStartRow;
        for (int i = 0; i < sourceSheet.getNumMergedRegions(); i++) {
            CellRangeAddress region = sourceSheet.getMergedRegion(i);
            if (region.getFirstRow() >= sourceStartRow && region.getLastRow() <= sourceEndRow) {
                CellRangeAddress shifted = new CellRangeAddress(
                        region.getFirstRow() + rowOffset,
                        region.getLastRow() + rowOffset,
                        region.getFirstColumn(),
                        region.getLastColumn()
                );
                // Skips a region already present with identical bounds, so copying the same block
                // twice adds it only once.
                if (!hasMergedRegion(targetSheet, shifted)) {
                    targetSheet.addMergedRegion(shifted);
                }
            }
        }
    }

    /**
     * Copies the whole row within one sheet, not just its style: values, styles, comments, links
     * and formulas, moved by the distance between the rows.
     */
    public void copySingleRowStyle(XSSFSheet sheet, int sourceRowIndex, int targetRowIndex) {
        if (sheet == null) {
            return;
        }

        Row sourceRow = sheet.getRow(sourceRowIndex);
        if (sourceRow == null) {
            return;
        }

        Row targetRow = sheet.getRow(targetRowIndex);
        if (targetRow == null) {
            targetRow = sheet.createRow(targetRowIndex);
        }

        copyRow(sourceRow, targetRow, targetRowIndex - sourceRowIndex);
    }

    private void copyRow(Row sourceRow, Row targetRow, int rowOffset) {
        // The height is set before the empty-row check, so an empty source row still passes on its
        // height.
        targetRow.setHeight(sourceRow.getHeight());

        short firstCellNum = sourceRow.getFirstCellNum();
        short lastCellNum = sourceRow.getLastCellNum();
        // POI reports -1 for a row without cells. getLastCellNum is one past the last cell, so the
        // loop below uses "<".
        if (firstCellNum < 0 || lastCellNum < 0) {
            return;
        }

        for (int cellIndex = firstCellNum; cellIndex < lastCellNum; cellIndex++) {
            Cell sourceCell = sourceRow.getCell(cellIndex);
            Cell targetCell = targetRow.getCell(cellIndex);
            if (targetCell == null) {
                targetCell = targetRow.createCell(cellIndex);
            }

            // Gaps inside the source's cell span blank the target cell, overwriting stale content.
            // Target cells outside that span are not touched.
            if (sourceCell == null) {
                targetCell.setBlank();
                continue;
            }

            copyCell(sourceCell, targetCell, rowOffset);
        }
    }

    private void copyCell(Cell sourceCell, Cell targetCell, int rowOffset) {
        targetCell.setCellStyle(cachedStyle(targetCell.getSheet().getWorkbook(), sourceCell.getCellStyle()));
        copyCellComment(sourceCell, targetCell);
        copyHyperlink(sourceCell, targetCell);

        switch (sourceCell.getCellType()) {
            case STRING -> targetCell.setCellValue(sourceCell.getStringCellValue());
            case NUMERIC -> targetCell.setCellValue(sourceCell.getNumericCellValue());
            case BOOLEAN -> targetCell.setCellValue(sourceCell.getBooleanCellValue());
            // A formula such as "SUM(N9:N12)" copied 20 rows down becomes "SUM(N29:N32)".
            case FORMULA -> targetCell.setCellFormula(shiftFormulaRows(sourceCell.getCellFormula(), rowOffset));
            case BLANK -> targetCell.setBlank();
            case ERROR -> targetCell.setCellErrorValue(sourceCell.getErrorCellValue());
            // Types not listed above, such as _NONE, end up blank.
            default -> targetCell.setBlank();
        }
    }

    /**
     * Returns the source style unchanged if the workbook or style is null. Otherwise returns a
     * clone owned by the target workbook, so cross-workbook copies get a style that workbook can
     * use.
     */
    private CellStyle cachedStyle(Workbook workbook, CellStyle sourceStyle) {
        if (workbook == null || sourceStyle == null) {
            return sourceStyle;
        }

        String key = System.identityHashCode(workbook) + ":" + sourceStyle.getIndex();
        CellStyle cached = styleCache.get(key);
        if (cached != null) {
            return cached;
        }

        CellStyle cloned = workbook.createCellStyle();
        cloned.cloneStyleFrom(sourceStyle);
        styleCache.put(key, cloned);
        return cloned;
    }

    private void copyCellComment(Cell sourceCell, Cell targetCell) {
        try {
            if (sourceCell.getCellComment() != null) {
                targetCell.setCellComment(sourceCell.getCellComment());
            }
        } catch (Exception ignored) {
            // Kommentare sind optional.
        }
    }

    /**
     * Only the link type and address are carried over. Failures are swallowed so one bad link does
     * not stop the row copy.
     */
    private void copyHyperlink(Cell sourceCell, Cell targetCell) {
        try {
            Hyperlink source = sourceCell.getHyperlink();
            if (source != null) {
                // A new link object, so the template cell keeps its own link.
                Hyperlink copy = targetCell.getSheet().getWorkbook().getCreationHelper().createHyperlink(source.getType());
                copy.setAddress(source.getAddress());
                targetCell.setHyperlink(copy);
            }
        } catch (Exception ignored) {
            // Hyperlinks sind optional.
        }
    }

    /**
     * Columns never change; only unanchored rows move. Offset 0, null or blank formulas are
     * returned as they are.
     */
    private String shiftFormulaRows(String formula, int rowOffset) {
        if (formula == null || formula.isBlank() || rowOffset == 0) {
            return formula;
        }

        Matcher matcher = CELL_REFERENCE_PATTERN.matcher(formula);
        StringBuffer buffer = new StringBuffer();

        while (matcher.find()) {
            String sheetPrefix = matcher.group(1) == null ? "" : matcher.group(1);
            String columnDollar = matcher.group(2) == null ? "" : matcher.group(2);
            String column = matcher.group(3);
            String rowDollar = matcher.group(4) == null ? "" : matcher.group(4);
            int rowNumber = Integer.parseInt(matcher.group(5));

            // A "$" before the row keeps it fixed, so "A$5" stays "A$5". Shifted rows are clamped
            // to at least 1: row 3 moved by -5 becomes row 1.
            int shiftedRowNumber = rowDollar.equals("$") ? rowNumber : Math.max(1, rowNumber + rowOffset);
            String replacement = sheetPrefix + columnDollar + column + rowDollar + shiftedRowNumber;
            // quoteReplacement is needed because the replacement can contain "$", which
            // appendReplacement would otherwise read as a group reference.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }

        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Matches only identical bounds; a region that merely overlaps the candidate is not detected.
     */
    private boolean hasMergedRegion(Sheet sheet, CellRangeAddress candidate) {
        if (sheet == null || candidate == null) {
            return false;
        }

        for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
            CellRangeAddress existing = sheet.getMergedRegion(i);
            if (existing.getFirstRow() == candidate.getFirstRow()
                    && existing.getLastRow() == candidate.getLastRow()
                    && existing.getFirstColumn() == candidate.getFirstColumn()
                    && existing.getLastColumn() == candidate.getLastColumn()) {
                return true;
            }
        }

        return false;
    }
}
