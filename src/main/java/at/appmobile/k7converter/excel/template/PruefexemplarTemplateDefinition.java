/*
 * Holds the fixed layout of one position block on the "Prüfexemplar" sheet and builds the Excel
 * formulas written into it. All row and column values are 0-based POI indexes. A block is a
 * header, one table-header row, a variable number of detail rows, two summary rows and a footer.
 * The offset methods take the actual detail row count and place the summary and footer after it,
 * counting at least one detail row. The formula builders take 1-based Excel row numbers, so
 * callers must add 1 to a 0-based index first.
 */
package at.appmobile.k7converter.excel.template;

public class PruefexemplarTemplateDefinition {

    public static final String PRUEFEXEMPLAR_SHEET = "Prüfexemplar";
    public static final String HIDDEN_TEMPLATE_SHEET = "_PRUEF_TEMPLATE";
    public static final String ZUSAMMENSTELLUNG_SHEET = "Zusammenstellung";
    public static final String VERGLEICH_SHEET = "Vergleich";
    public static final String DEFAULT_TEMPLATE_RESOURCE = "/template/20240419-MKF03-K7.xlsx";

    /**
     * In the template, the block starts at index 4 (Excel row 5) and has 8 detail rows. Exported
     * blocks resize only the detail part.
     */
    private final int templateBlockStartRow = 4;
    private final int headerRowCount = 4;
    private final int tableHeaderRowCount = 1;
    private final int templateDetailRowCount = 8;
    private final int summaryRowCount = 2;
    private final int footerRowCount = 10;

    private final int titleColumn = 0;
    /**
     * Index 8 is Excel column I, 9 is J, 10 is K, and 11 to 13 are L, M and N. The formula
     * builders below hard-code these letters.
     */
    private final int quantityColumn = 8;
    private final int unitColumn = 9;
    private final int detailDescriptionColumn = 0;
    private final int detailAmountColumn = 8;
    private final int detailFactorColumn = 10;
    private final int detailFormulaWageColumn = 11;
    private final int detailFormulaOtherColumn = 12;
    private final int detailFormulaEpColumn = 13;
    /**
     * The unit price and the position price share column N. They differ only by row, the first and
     * second summary rows.
     */
    private final int recognizedUnitPriceColumn = detailFormulaEpColumn;
    private final int recognizedPositionPriceColumn = detailFormulaEpColumn;

    public int getTemplateBlockStartRow() {
        return templateBlockStartRow;
    }

    /**
     * Inclusive 0-based end row: 4 + 25 - 1 = 28.
     */
    public int getTemplateBlockEndRow() {
        return templateBlockStartRow + getTemplateBlockHeight() - 1;
    }

    public int getHeaderRowCount() {
        return headerRowCount;
    }

    public int getTableHeaderRowCount() {
        return tableHeaderRowCount;
    }

    public int getTemplateDetailRowCount() {
        return templateDetailRowCount;
    }

    public int getSummaryRowCount() {
        return summaryRowCount;
    }

    public int getFooterRowCount() {
        return footerRowCount;
    }

    /**
     * Template height: 4 + 1 + 8 + 2 + 10 = 25 rows.
     */
    public int getTemplateBlockHeight() {
        return headerRowCount + tableHeaderRowCount + templateDetailRowCount + summaryRowCount + footerRowCount;
    }

    /**
     * Uses the same layout as the template but with the real detail count, at least 1. Example: 3
     * detail rows give 5 + 3 + 2 + 10 = 20 rows, and 0 detail rows give 18.
     */
    public int calculateBlockHeight(int detailRowCount) {
        return getDetailStartOffset() + Math.max(1, detailRowCount) + summaryRowCount + footerRowCount;
    }

    public int getDetailStartOffset() {
        return headerRowCount + tableHeaderRowCount;
    }

    /**
     * With 3 detail rows the summary starts at block offset 8 and the footer at 10.
     */
    public int getSummaryStartOffset(int detailRowCount) {
        return getDetailStartOffset() + Math.max(1, detailRowCount);
    }

    public int getFooterStartOffset(int detailRowCount) {
        return getSummaryStartOffset(detailRowCount) + summaryRowCount;
    }

    public int getTitleColumn() {
        return titleColumn;
    }

    public int getQuantityColumn() {
        return quantityColumn;
    }

    public int getUnitColumn() {
        return unitColumn;
    }

    public int getDetailDescriptionColumn() {
        return detailDescriptionColumn;
    }

    public int getDetailAmountColumn() {
        return detailAmountColumn;
    }

    public int getDetailFactorColumn() {
        return detailFactorColumn;
    }

    public int getDetailFormulaWageColumn() {
        return detailFormulaWageColumn;
    }

    public int getDetailFormulaOtherColumn() {
        return detailFormulaOtherColumn;
    }

    public int getDetailFormulaEpColumn() {
        return detailFormulaEpColumn;
    }

    public int getRecognizedUnitPriceColumn() {
        return recognizedUnitPriceColumn;
    }

    public int getRecognizedPositionPriceColumn() {
        return recognizedPositionPriceColumn;
    }

    public int getTitleRowOffset() {
        return 0;
    }

    /**
     * The quantity sits in the fourth block row (offset 3), in the quantity column I.
     */
    public int getQuantityRowOffset() {
        return 3;
    }

    public int getUnitPriceRowOffset(int detailRowCount) {
        return getSummaryStartOffset(detailRowCount);
    }

    public int getPositionPriceRowOffset(int detailRowCount) {
        return getSummaryStartOffset(detailRowCount) + 1;
    }

    /**
     * For Excel row 12 this gives "=IFERROR((E12/G12)*I12*K12,0)". When G is zero or empty the
     * division fails and IFERROR yields 0.
     */
    public String buildRecognizedWageFormula(int excelRow1Based) {
        return String.format("=IFERROR((E%d/G%d)*I%d*K%d,0)", excelRow1Based, excelRow1Based, excelRow1Based, excelRow1Based);
    }

    public String buildRecognizedOtherFormula(int excelRow1Based) {
        return String.format("=IFERROR((F%d/G%d)*I%d*K%d,0)", excelRow1Based, excelRow1Based, excelRow1Based, excelRow1Based);
    }

    public String buildRecognizedEpFormula(int excelRow1Based) {
        return String.format("=IFERROR(I%d*K%d,0)", excelRow1Based, excelRow1Based);
    }

    /**
     * Sums column N over the inclusive detail range and rounds it to 2 decimals, e.g.
     * "=IFERROR(ROUND(SUM(N10:N12),2),0)".
     */
    public String buildRecognizedUnitPriceFormula(int detailStartExcelRow1Based, int detailEndExcelRow1Based) {
        return String.format("=IFERROR(ROUND(SUM(N%d:N%d),2),0)", detailStartExcelRow1Based, detailEndExcelRow1Based);
    }

    /**
     * The parameters are quantity row then unit price row, but the formula names the unit price
     * cell N first. Rows 4 and 14 give "=IFERROR(N14*I4,0)".
     */
    public String buildRecognizedPositionPriceFormula(int quantityExcelRow1Based, int unitPriceExcelRow1Based) {
        return String.format("=IFERROR(N%d*I%d,0)", unitPriceExcelRow1Based, quantityExcelRow1Based);
    }
}
