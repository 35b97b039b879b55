/*
 * Describes where the rows of one built Prüfexemplar block lie, as zero-based indexes derived from
 * the start row and detail row count. Each getter adds an offset from the template definition, and
 * every offset from the unit price row on depends on the detail count. toExcelRowNumber converts
 * these indexes to one-based numbers for formulas.
 */
package at.appmobile.k7converter.excel.template;

public class PruefexemplarBlockContext {

    private final int blockStartRow;
    private final int detailRowCount;
    private final PruefexemplarTemplateDefinition templateDefinition;

    public PruefexemplarBlockContext(
            int blockStartRow,
            int detailRowCount,
            PruefexemplarTemplateDefinition templateDefinition
    ) {
        this.blockStartRow = blockStartRow;
        // Clamped to at least 1, matching PruefexemplarBlockBuilder.
        this.detailRowCount = Math.max(1, detailRowCount);
        this.templateDefinition = templateDefinition;
    }

    public int getBlockStartRow() {
        return blockStartRow;
    }

    public int getDetailRowCount() {
        return detailRowCount;
    }

    public int getBlockEndRow() {
        // Inclusive last row of the block.
        return blockStartRow + templateDefinition.calculateBlockHeight(detailRowCount) - 1;
    }

    public int getTitleRow() {
        return blockStartRow + templateDefinition.getTitleRowOffset();
    }

    public int getQuantityRow() {
        return blockStartRow + templateDefinition.getQuantityRowOffset();
    }

    public int getDetailStartRow() {
        return blockStartRow + templateDefinition.getDetailStartOffset();
    }

    public int getDetailEndRow() {
        // Inclusive. Example: a detail start of 10 with 3 detail rows ends at row 12.
        return getDetailStartRow() + detailRowCount - 1;
    }

    public int getUnitPriceRow() {
        return blockStartRow + templateDefinition.getUnitPriceRowOffset(detailRowCount);
    }

    public int getPositionPriceRow() {
        return blockStartRow + templateDefinition.getPositionPriceRowOffset(detailRowCount);
    }

    public int getFooterStartRow() {
        return blockStartRow + templateDefinition.getFooterStartOffset(detailRowCount);
    }

    /**
     * Example: zero-based row 0 becomes spreadsheet row 1.
     */
    public int toExcelRowNumber(int zeroBasedRow) {
        return zeroBasedRow + 1;
    }
}
