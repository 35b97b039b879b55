/*
 * Creates one Prüfexemplar block in the target sheet. It first copies the template block's rows to
 * the requested start row, then inserts or deletes rows until the detail area holds the requested
 * number of rows. Copying has to come first, because the resize positions are computed from the
 * template's own detail row count. The returned PruefexemplarBlockContext describes the resulting
 * row layout.
 */
package at.appmobile.k7converter.excel.template;

import org.apache.poi.xssf.usermodel.XSSFSheet;

public class PruefexemplarBlockBuilder {

    private final PruefexemplarTemplateDefinition templateDefinition;
    private final SheetCopySupport sheetCopySupport;

    public PruefexemplarBlockBuilder(
            PruefexemplarTemplateDefinition templateDefinition,
            SheetCopySupport sheetCopySupport
    ) {
        this.templateDefinition = templateDefinition;
        this.sheetCopySupport = sheetCopySupport;
    }

    public PruefexemplarBlockContext createBlock(
            XSSFSheet templateSheet,
            XSSFSheet targetSheet,
            int targetBlockStartRow,
            int detailRowCount
    ) {
        // At least one detail row is always kept.
        int safeDetailRowCount = Math.max(1, detailRowCount);
        int templateBlockHeight = templateDefinition.getTemplateBlockHeight();

        // At any other start row, space is made by inserting rows before the template rows and
        // their merged regions are copied. At the template's own start row, rows are copied in
        // place without inserting rows or copying merged regions.
        if (targetBlockStartRow != templateDefinition.getTemplateBlockStartRow()) {
            sheetCopySupport.insertRows(targetSheet, targetBlockStartRow, templateBlockHeight);
            sheetCopySupport.copyRowRange(
                    templateSheet,
                    targetSheet,
                    templateDefinition.getTemplateBlockStartRow(),
                    templateDefinition.getTemplateBlockEndRow(),
                    targetBlockStartRow
            );
            sheetCopySupport.copyMergedRegions(
                    templateSheet,
                    targetSheet,
                    templateDefinition.getTemplateBlockStartRow(),
                    templateDefinition.getTemplateBlockEndRow(),
                    targetBlockStartRow
            );
        } else {
            sheetCopySupport.copyRowRange(
                    templateSheet,
                    targetSheet,
                    templateDefinition.getTemplateBlockStartRow(),
                    templateDefinition.getTemplateBlockEndRow(),
                    targetBlockStartRow
            );
        }

        // A positive value means rows are added and a negative value means rows are removed.
        // Example: with 3 template detail rows, a request for 5 inserts 2 rows where the
        // template's summary section starts.
        int extraDetailRows = safeDetailRowCount - templateDefinition.getTemplateDetailRowCount();

        if (extraDetailRows > 0) {
            int insertAt = targetBlockStartRow
                    + templateDefinition.getSummaryStartOffset(templateDefinition.getTemplateDetailRowCount());

            sheetCopySupport.insertRows(targetSheet, insertAt, extraDetailRows);

            // New detail rows take the style of the block's last template detail row.
            int styleRowIndex = targetBlockStartRow
                    + templateDefinition.getDetailStartOffset()
                    + templateDefinition.getTemplateDetailRowCount()
                    - 1;

            for (int i = 0; i < extraDetailRows; i++) {
                int targetRowIndex = insertAt + i;
                sheetCopySupport.copySingleRowStyle(targetSheet, styleRowIndex, targetRowIndex);
            }
        } else if (extraDetailRows < 0) {
            // Deletes the inclusive range from the summary start for the requested count up to
            // just before the summary start for the template count.
            int deleteStart = targetBlockStartRow
                    + templateDefinition.getSummaryStartOffset(safeDetailRowCount);
            int deleteEnd = targetBlockStartRow
                    + templateDefinition.getSummaryStartOffset(templateDefinition.getTemplateDetailRowCount())
                    - 1;

            sheetCopySupport.deleteRows(targetSheet, deleteStart, deleteEnd);
        }

        // The context gets the clamped count, so its offsets match the rows that were built.
        return new PruefexemplarBlockContext(targetBlockStartRow, safeDetailRowCount, templateDefinition);
    }
}
