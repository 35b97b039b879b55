/*
 * Writes one priced position into a block of rows of an Apache POI sheet: a header, detail rows
 * with a left side (labelled "gefordert") in columns A–G and a right side (labelled "anerkannt")
 * in H–N, and a unit-price row and a position-price row built as Excel formulas.
 * writePositionBlock runs the steps in a fixed order: header, export rows derived from the
 * position, a role analysis of those rows, detail cells, then summary formulas. The ExportAnalysis
 * made for each call is the shared state. analyzeRows fills in roles and amounts, writeDetailRows
 * records the sheet rows where direct, manufacturing, surcharge and rounding rows land, and
 * writeSummaryFormulas turns those rows into cell references. Because the Herstellkosten formula
 * is built while rows are still being written, it sums only direct rows placed above it.
 */
package at.appmobile.k7converter.excel.template;

import at.appmobile.k7converter.model.K7DetailRow;
import at.appmobile.k7converter.model.K7Position;
import at.appmobile.k7converter.model.K7TextRow;
import at.appmobile.k7converter.util.ArithmeticExpressionEvaluator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * The only instance field is the template definition. All analysis state is created inside each
 * writePositionBlock call and is not kept between calls.
 */
public class PruefexemplarBlockWriter {
    /**
     * Shared static evaluator that setQuantity uses to turn a row's quantity expression into an
     * Excel formula.
     */
    private static final ArithmeticExpressionEvaluator QUANTITY_FORMULA_EVALUATOR =
            new ArithmeticExpressionEvaluator();
    /**
     * Tolerance below which an amount counts as zero. For example, a wage/other pair of 10 and
     * -10.0000000001 is treated as a zero split base.
     */
    private static final double EPSILON = 1e-7;
    /**
     * Captures the digits after a leading "UPos" and whitespace. For example, "UPos 123 Schalung"
     * yields "123", while text with "UPos" later in the line yields nothing because of the ^
     * anchor.
     */
    private static final Pattern UPOS_ID_PATTERN =
            Pattern.compile("^UPos\\s+(\\d+)");
    private final PruefexemplarTemplateDefinition templateDefinition;
    public PruefexemplarBlockWriter(PruefexemplarTemplateDefinition templateDefinition) {
        this.templateDefinition = templateDefinition;
    }

    /**
     * The order matters. The analysis needs the final export rows, writeDetailRows fills in the
     * sheet rows the analysis records, and the summary formulas reference those recorded rows, so
     * they must come last.
     */
    public void writePositionBlock(XSSFSheet sheet, PruefexemplarBlockContext context, K7Position position) {
        writeHeader(sheet, context, position);
        List<K7DetailRow> rows = buildExportRows(position);
        ExportAnalysis analysis = analyzeRows(rows);
        writeDetailRows(sheet, context, position, rows, analysis);
        writeSummaryFormulas(sheet, context, position, analysis);
    }

    /**
     * Returns at least 1, so a position with no export rows still reserves the single row that
     * writeDetailRows uses for its unit-price fallback.
     */
    public int getWritableRowCount(K7Position position) {
        return Math.max(1, buildExportRows(position).size());
    }

    private void writeHeader(XSSFSheet sheet, PruefexemplarBlockContext context, K7Position position) {
        String title = safe(position == null ? null : position.getNumber()) + " " + safe(position == null ? null : position.getTitle());
        setString(sheet, context.getTitleRow(), 0, title.trim());
        setNumeric(sheet, context.getQuantityRow(), 1, position == null ? null : position.getQuantity());
        setString(sheet, context.getQuantityRow(), 3, position == null ? null : position.getUnit());
        setNumeric(sheet, context.getQuantityRow(), 8, position == null ? null : position.getQuantity());
        setString(sheet, context.getQuantityRow(), 10, position == null ? null : position.getUnit());
    }

    private void writeDetailRows(
            XSSFSheet sheet,
            PruefexemplarBlockContext context,
            K7Position position,
            List<K7DetailRow> rows,
            ExportAnalysis analysis
    ) {
        // Iterates over every template slot, not over the rows. Slots beyond the export rows are
        // still cleared so leftovers from the template disappear.
        int detailStartRow = context.getDetailStartRow();
        int rowCount = context.getDetailRowCount();

        for (int i = 0; i < rowCount; i++) {
            int rowIndex = detailStartRow + i;
            clearDynamicDetailCells(sheet, rowIndex);
            // Once i passes the number of export rows, the slot stays cleared and empty.
            K7DetailRow row = i < rows.size() ? rows.get(i) : null;
            if (row == null) {
                continue;
            }

            // The analysis is indexed by export position, so i picks the role. Capturing the sheet
            // row must happen before the contribution cells are written, so a direct row is
            // already in directRows when a later Herstellkosten row builds its SUM.
            ExportRowRole role = analysis.roleForExportIndex(i);
            analysis.captureAbsoluteRow(role, i, rowIndex);

            // An empty description falls back to the raw text. firstNonBlank never returns null,
            // so a row with neither yields a blank cell.
            String description = firstNonBlank(row.getDescription(), row.getRawText());
            setString(sheet, rowIndex, 0, description);
            setQuantity(sheet, rowIndex, 1, row);
            setString(sheet, rowIndex, 2, row.getUnit());
            setNumeric(sheet, rowIndex, 3, row.getPricePerUnit());

            // The first pass writes the left side: formulas built from B (quantity) and D (price)
            // into E, F and G.
            writeContributionCells(sheet, rowIndex, row, role, analysis, false,
                    position != null && position.isPreserveDetailCostPrecision());

            // Copies description, quantity, unit and price into H–K, so the right side starts
            // equal to the left and can be edited independently.
            writeRecognizedMirrorRow(sheet, rowIndex, row);

            writeContributionCells(sheet, rowIndex, row, role, analysis, true,
                    position != null && position.isPreserveDetailCostPrecision());
        }

        // Runs only when the position produced no export rows at all. It writes a single row from
        // the position's effective unit prices so the summary formulas still have a source.
        if (rows.isEmpty() && analysis.directRows.isEmpty() && hasPdfUnitPrice(position)) {
            int rowIndex = detailStartRow;
            clearDynamicDetailCells(sheet, rowIndex);
            String description = firstNonBlank(position == null ? null : position.getTitle(), position == null ? null : position.getNumber());
            setString(sheet, rowIndex, 0, description);
            setNumeric(sheet, rowIndex, 1, 1.0);
            setString(sheet, rowIndex, 2, position == null ? null : position.getUnit());
            // The left side gets constants: D and G hold the total unit price, and E and F hold
            // the wage and other shares.
            setNumeric(sheet, rowIndex, 3, effectiveUnitPriceTotal(position));
            setNumeric(sheet, rowIndex, 4, effectiveUnitPriceWage(position));
            setNumeric(sheet, rowIndex, 5, effectiveUnitPriceOther(position));
            setNumeric(sheet, rowIndex, 6, effectiveUnitPriceTotal(position));

            setString(sheet, rowIndex, 7, description);
            setNumeric(sheet, rowIndex, 8, 1.0);
            setString(sheet, rowIndex, 9, position == null ? null : position.getUnit());
            setNumeric(sheet, rowIndex, 10, effectiveUnitPriceTotal(position));
            // POI row indexes are zero-based while A1 references are one-based, so zero-based row
            // 20 becomes Excel row 21.
            int excelRow = rowIndex + 1;
            // The right side uses formulas supplied by the template definition rather than
            // constants.
            setFormula(sheet, rowIndex, templateDefinition.getDetailFormulaWageColumn(), templateDefinition.buildRecognizedWageFormula(excelRow));
            setFormula(sheet, rowIndex, templateDefinition.getDetailFormulaOtherColumn(), templateDefinition.buildRecognizedOtherFormula(excelRow));
            setFormula(sheet, rowIndex, templateDefinition.getDetailFormulaEpColumn(), templateDefinition.buildRecognizedEpFormula(excelRow));
            // Registering the row as direct lets buildManufacturingCostSourceFormula sum it when
            // no Herstellkosten row exists.
            analysis.directRows.add(rowIndex);
        }
    }

    /**
     * Accepts a null row and then blanks H–K. setQuantity keeps a quantity expression as a formula
     * here too.
     */
    private void writeRecognizedMirrorRow(XSSFSheet sheet, int rowIndex, K7DetailRow row) {
        String description = firstNonBlank(row == null ? null : row.getDescription(), row == null ? null : row.getRawText());
        setString(sheet, rowIndex, 7, description);
        setQuantity(sheet, rowIndex, 8, row);
        setString(sheet, rowIndex, 9, row == null ? null : row.getUnit());
        setNumeric(sheet, rowIndex, 10, row == null ? null : row.getPricePerUnit());
    }

    /**
     * Returns the writable rows unless shouldUseAggregateSummaryRow asks for them to be replaced
     * by the one row from buildAggregateSummaryRow.
     */
    private List<K7DetailRow> buildExportRows(K7Position position) {
        List<K7DetailRow> rows = buildWritableRows(position);
        if (shouldUseAggregateSummaryRow(position, rows)) {
            List<K7DetailRow> aggregateRows = new ArrayList<>();
            aggregateRows.add(buildAggregateSummaryRow(position));
            return aggregateRows;
        }
        return rows;
    }

    private boolean shouldUseAggregateSummaryRow(K7Position position, List<K7DetailRow> rows) {
        return false;
    }

    /**
     * Matches numbers of six or more digits with an optional capital letter. For example,
     * "123456A" matches, while a dotted number such as "01.02.03" does not.
     */
    private boolean isAuerShortPosition(K7Position position) {
        String number = position == null ? null : position.getNumber();
        return number != null && number.matches("[0-9]{6,}[A-Z]?");
    }

    /**
     * Builds one row with quantity 1 and the position's effective unit prices. The description
     * falls back from title to number.
     */
    private K7DetailRow buildAggregateSummaryRow(K7Position position) {
        K7DetailRow row = new K7DetailRow();
        String description = firstNonBlank(position == null ? null : position.getTitle(),
                position == null ? null : position.getNumber());
        row.setDescription(description);
        row.setRawText(description);
        row.setQuantity(1.0);
        row.setUnit(position == null ? null : position.getUnit());
        row.setPricePerUnit(effectiveUnitPriceTotal(position));
        row.setWage(effectiveUnitPriceWage(position));
        row.setOther(effectiveUnitPriceOther(position));
        row.setTotal(effectiveUnitPriceTotal(position));
        return row;
    }

    /**
     * Takes the first non-empty source in this order: writable detail rows, then text rows, then a
     * single row built from the title. A null position yields an empty list.
     */
    private List<K7DetailRow> buildWritableRows(K7Position position) {
        List<K7DetailRow> rows = new ArrayList<>();
        if (position == null) {
            return rows;
        }

        if (position.getDetailRows() != null && !position.getDetailRows().isEmpty()) {
            for (K7DetailRow row : position.getDetailRows()) {
                if (isWritableDetailRow(row)) {
                    rows.add(row);
                }
            }

            // Runs even when some detail rows exist. If every detail row was filtered out, an
            // appended total row still makes the list non-empty and ends the search here.
            appendAuerPositionTotalRowIfNeeded(position, rows);
            if (!rows.isEmpty()) {
                return rows;
            }
        }

        // Text rows become rows with text but no amounts, so classifyRow later marks them
        // STRUCTURE and they get no contribution formulas.
        if (position.getTextRows() != null) {
            for (K7TextRow textRow : position.getTextRows()) {
                String text = textRow == null ? "" : textRow.getText();
                if (isTechnicalSummaryText(text)) {
                    continue;
                }
                K7DetailRow row = new K7DetailRow();
                row.setDescription(text);
                row.setRawText(text);
                rows.add(row);
            }
        }

        appendAuerPositionTotalRowIfNeeded(position, rows);

        // Last resort, used only when nothing else produced a row. It uses the position's stated
        // unit prices directly, not the effective prices derived from position totals.
        if (rows.isEmpty() && position.getTitle() != null && !position.getTitle().isBlank()) {
            K7DetailRow row = new K7DetailRow();
            row.setDescription(position.getTitle());
            row.setRawText(position.getNumber() + " " + position.getTitle());
            row.setQuantity(1.0);
            row.setUnit(position.getUnit());
            row.setPricePerUnit(position.getUnitPriceTotal());
            row.setWage(position.getUnitPriceWage());
            row.setOther(position.getUnitPriceOther());
            row.setTotal(position.getUnitPriceTotal());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Only applies to positions whose number matches isAuerShortPosition and that have a valid
     * position total. It appends a row carrying the whole position amounts.
     */
    private void appendAuerPositionTotalRowIfNeeded(K7Position position, List<K7DetailRow> rows) {
        if (!isAuerShortPosition(position)) {
            return;
        }
        if (position == null || !isValidNumber(position.getPositionPriceTotal())) {
            return;
        }

        for (K7DetailRow existing : rows) {
            String text = firstNonBlank(existing == null ? null : existing.getDescription(),
                    existing == null ? null : existing.getRawText()).trim();
            // Skips the append when some row already starts with a number followed by the position
            // unit. For example, with unit "m2", the row "12,50 m2 Beton" counts as an existing
            // total row.
            if (text.matches("^[-]?\\d[\\d\\.,]*\\s+" + Pattern.quote(safe(position.getUnit())) + ".*")) {
                return;
            }
        }

        K7DetailRow totalRow = new K7DetailRow();
        // With quantity 12.5 and unit "m2" the description is "12,50 m2". An invalid quantity
        // gives "", so the trimmed description is just the unit.
        String quantity = formatGerman(position.getQuantity());
        String unit = safe(position.getUnit());
        totalRow.setDescription((quantity + " " + unit).trim());
        totalRow.setRawText(totalRow.getDescription());
        totalRow.setQuantity(position.getQuantity());
        totalRow.setUnit(position.getUnit());
        // Price per unit is the effective unit price, while wage, other and total are
        // whole-position amounts rather than per-unit values.
        totalRow.setPricePerUnit(effectiveUnitPriceTotal(position));
        totalRow.setWage(position.getPositionPriceWage());
        totalRow.setOther(position.getPositionPriceOther());
        totalRow.setTotal(position.getPositionPriceTotal());
        rows.add(totalRow);
    }

    private String formatGerman(Double value) {
        if (!isValidNumber(value)) {
            return "";
        }
        // Locale.GERMANY gives a comma decimal separator with two places, so 3.456 becomes "3,46".
        return String.format(Locale.GERMANY, "%.2f", value);
    }

    /**
     * A row with at least one valid wage, other or total amount is classified DETAIL instead of
     * STRUCTURE.
     */
    private boolean hasOutputAmounts(K7DetailRow row) {
        return row != null && (isValidNumber(row.getWage()) || isValidNumber(row.getOther()) || isValidNumber(row.getTotal()));
    }

    private boolean isWritableDetailRow(K7DetailRow row) {
        if (row == null) {
            return false;
        }
        // A row is dropped only when its text looks like a summary line; null rows are dropped as
        // well.
        String text = firstNonBlank(row.getDescription(), row.getRawText());
        return !isTechnicalSummaryText(text);
    }

    /**
     * Recognises summary lines by prefix or exact text. The final regex catches lines such as
     * "01.02.03 Mauerwerk Gesamtbetrag 1.234,00": a dotted number, text, then "Gesamtbetrag".
     */
    private boolean isTechnicalSummaryText(String text) {
        if (text == null) {
            return false;
        }
        String normalized = text.trim();
        return normalized.startsWith("Einheitspreis je")
                || normalized.contains(" Einheitspreis je ")
                || normalized.startsWith("Gesamtbetrag für")
                || normalized.startsWith("Gesamtbetrag je")
                || normalized.startsWith("Gesamtbetrag h")
                || normalized.startsWith("Gesamt Herstellkosten")
                || normalized.startsWith("Zuschlag (inkl")
                || normalized.equals("Gesamtbetrag")
                || normalized.matches("^\\d{2}(?:\\.\\d{2}){0,4}[A-Z]?\\.?\\s+.+\\s+Gesamtbetrag(?:\\s+.*)?$");
    }

    /**
     * Clears both summary rows first. The unit-price row then gets per-component formulas, and the
     * position-price row multiplies each unit-price component by the header quantity.
     */
    private void writeSummaryFormulas(
            XSSFSheet sheet,
            PruefexemplarBlockContext context,
            K7Position position,
            ExportAnalysis analysis
    ) {
        clearSummaryCells(sheet, context);
        // Both rows are converted to one-based numbers because they are only used inside A1-style
        // references.
        int quantityExcelRow = context.toExcelRowNumber(context.getQuantityRow());
        int unitPriceExcelRow = context.toExcelRowNumber(context.getUnitPriceRow());

        setString(sheet, context.getUnitPriceRow(), 0, "Einheitspreis gefordert");
        setString(sheet, context.getUnitPriceRow(), 7, "Einheitspreis anerkannt");
        // E and F of the unit-price row hold the wage and other components, and G adds them. L, M
        // and N do the same for the right side.
        setFormula(sheet, context.getUnitPriceRow(), 4, buildUnitPriceComponentFormula(position, analysis, false, true));
        setFormula(sheet, context.getUnitPriceRow(), 5, buildUnitPriceComponentFormula(position, analysis, false, false));
        setFormula(sheet, context.getUnitPriceRow(), 6, String.format("=E%d+F%d", unitPriceExcelRow, unitPriceExcelRow));
        setFormula(sheet, context.getUnitPriceRow(), 11, buildUnitPriceComponentFormula(position, analysis, true, true));
        setFormula(sheet, context.getUnitPriceRow(), 12, buildUnitPriceComponentFormula(position, analysis, true, false));
        setFormula(sheet, context.getUnitPriceRow(), 13, String.format("=L%d+M%d", unitPriceExcelRow, unitPriceExcelRow));

        setString(sheet, context.getPositionPriceRow(), 0, "Positionspreis gefordert");
        setString(sheet, context.getPositionPriceRow(), 7, "Positionspreis anerkannt");
        // IFERROR yields 0 when the unit price or the quantity cell is text or an error, so the
        // total stays numeric.
        setFormula(sheet, context.getPositionPriceRow(), 4, String.format("=IFERROR(E%d*B%d,0)", unitPriceExcelRow, quantityExcelRow));
        setFormula(sheet, context.getPositionPriceRow(), 5, String.format("=IFERROR(F%d*B%d,0)", unitPriceExcelRow, quantityExcelRow));
        setFormula(sheet, context.getPositionPriceRow(), 6, String.format("=E%d+F%d", context.toExcelRowNumber(context.getPositionPriceRow()), context.toExcelRowNumber(context.getPositionPriceRow())));
        setFormula(sheet, context.getPositionPriceRow(), 11, String.format("=IFERROR(L%d*I%d,0)", unitPriceExcelRow, quantityExcelRow));
        setFormula(sheet, context.getPositionPriceRow(), 12, String.format("=IFERROR(M%d*I%d,0)", unitPriceExcelRow, quantityExcelRow));
        setFormula(sheet, context.getPositionPriceRow(), 13, String.format("=L%d+M%d", context.toExcelRowNumber(context.getPositionPriceRow()), context.toExcelRowNumber(context.getPositionPriceRow())));
    }

    /**
     * Chooses how to fill the wage, other and total cells by role. The recognized flag only moves
     * the source and target columns from the left side to the right.
     */
    private void writeContributionCells(
            XSSFSheet sheet,
            int rowIndex,
            K7DetailRow row,
            ExportRowRole role,
            ExportAnalysis analysis,
            boolean recognized,
            boolean preserveDetailCostPrecision
    ) {
        // Left side: B quantity, D price, E wage, F other, G total. Right side: I, K, L, M, N.
        int quantityColumn = recognized ? 8 : 1;
        int priceColumn = recognized ? 10 : 3;
        int wageColumn = recognized ? 11 : 4;
        int otherColumn = recognized ? 12 : 5;
        int totalColumn = recognized ? 13 : 6;
        if (row == null) {
            return;
        }
        int excelRow = rowIndex + 1;

        // Rounding rows keep their parsed amounts as constants, so they are never recomputed from
        // quantity and price.
        if (role == ExportRowRole.RUNDUNGSAUSGLEICH) {
            setNumeric(sheet, rowIndex, wageColumn, row.getWage());
            setNumeric(sheet, rowIndex, otherColumn, row.getOther());
            setNumeric(sheet, rowIndex, totalColumn, row.getTotal());
            return;
        }

        // Herstellkosten is the SUM of the direct rows captured so far. It is rounded to 2
        // decimals unless the position asks to keep full detail precision.
        if (role == ExportRowRole.HERSTELLKOSTEN) {
            setFormula(sheet, rowIndex, wageColumn,
                    buildManufacturingCostFormula(analysis.directRows, recognized ? "L" : "E",
                            preserveDetailCostPrecision));
            setFormula(sheet, rowIndex, otherColumn,
                    buildManufacturingCostFormula(analysis.directRows, recognized ? "M" : "F",
                            preserveDetailCostPrecision));
            setFormula(sheet, rowIndex, totalColumn,
                    String.format("=%s%d+%s%d", columnLetter(wageColumn), excelRow, columnLetter(otherColumn), excelRow));
            return;
        }

        // Zuschlag is the manufacturing cell times the rate taken from the original surcharge and
        // manufacturing amounts. The total is again wage plus other.
        if (role == ExportRowRole.ZUSCHLAG) {
            setFormula(sheet, rowIndex, wageColumn, buildExplicitSurchargeFormula(analysis, recognized, true));
            setFormula(sheet, rowIndex, otherColumn, buildExplicitSurchargeFormula(analysis, recognized, false));
            setFormula(sheet, rowIndex, totalColumn,
                    String.format("=%s%d+%s%d", columnLetter(wageColumn), excelRow, columnLetter(otherColumn), excelRow));
            return;
        }

        // DETAIL_INTERNAL rows get the same formulas as direct rows. They are simply never added
        // to directRows, so Herstellkosten does not sum them.
        if (role == ExportRowRole.DETAIL || role == ExportRowRole.DETAIL_INTERNAL || role == ExportRowRole.DETAIL_DIRECT) {
            // Rows flagged as a PDF cost fallback keep their parsed amounts as constants instead
            // of formulas.
            if (row.isPdfCostFallback()) {
                setNumeric(sheet, rowIndex, wageColumn, row.getWage());
                setNumeric(sheet, rowIndex, otherColumn, row.getOther());
                setNumeric(sheet, rowIndex, totalColumn, row.getTotal());
                return;
            }
            // Wage and other are both present but cancel out, for example 10 and -10, so no split
            // ratio exists and both cells become 0.
            if (hasZeroSplitBase(row)) {
                setFormula(sheet, rowIndex, wageColumn, "=0");
                setFormula(sheet, rowIndex, otherColumn, "=0");
                setFormula(sheet, rowIndex, totalColumn,
                        String.format("=%s%d+%s%d", columnLetter(wageColumn), excelRow, columnLetter(otherColumn), excelRow));
                return;
            }
            // Wage is present and other is missing or zero, so the whole quantity × price goes to
            // wage.
            if (isPureLohnRow(row)) {
                setFormula(sheet, rowIndex, wageColumn,
                        String.format("=%s%d*%s%d", columnLetter(quantityColumn), excelRow, columnLetter(priceColumn), excelRow));
                setFormula(sheet, rowIndex, otherColumn, "=0");
                setFormula(sheet, rowIndex, totalColumn,
                        String.format("=%s%d+%s%d", columnLetter(wageColumn), excelRow, columnLetter(otherColumn), excelRow));
                return;
            }
            if (isPureOtherRow(row)) {
                setFormula(sheet, rowIndex, wageColumn, "=0");
                setFormula(sheet, rowIndex, otherColumn,
                        String.format("=%s%d*%s%d", columnLetter(quantityColumn), excelRow, columnLetter(priceColumn), excelRow));
                setFormula(sheet, rowIndex, totalColumn,
                        String.format("=%s%d+%s%d", columnLetter(wageColumn), excelRow, columnLetter(otherColumn), excelRow));
                return;
            }

            // Splits quantity × price in the ratio of the parsed wage and other. For example,
            // quantity 2, price 50, wage 30 and other 10 give a wage of 100*30/40 = 75.
            Double originalWage = row.getWage();
            Double originalOther = row.getOther();
            Double splitBase = !isValidNumber(originalWage) && !isValidNumber(originalOther)
                    ? null
                    : safeNumber(originalWage) + safeNumber(originalOther);
            String base = String.format("%s%d*%s%d", columnLetter(quantityColumn), excelRow, columnLetter(priceColumn), excelRow);
            if (isValidNumber(splitBase) && Math.abs(splitBase) > EPSILON) {
                if (isValidNumber(originalWage)) {
                    setFormula(sheet, rowIndex, wageColumn,
                            String.format(Locale.US, "=IFERROR(%s*%s/(%s+%s),0)", base,
                                    toFormulaNumber(originalWage),
                                    toFormulaNumber(originalWage),
                                    toFormulaNumber(originalOther)));
                } else {
                    setFormula(sheet, rowIndex, wageColumn, "=0");
                }
                // Other is computed as the remainder rather than by its own ratio, so wage plus
                // other always equals quantity × price exactly in the sheet.
                setFormula(sheet, rowIndex, otherColumn,
                        String.format("=IFERROR(%s-%s%d,0)", base, columnLetter(wageColumn), excelRow));
            } else {
                setFormula(sheet, rowIndex, wageColumn, "=0");
                setFormula(sheet, rowIndex, otherColumn, "=0");
            }
            setFormula(sheet, rowIndex, totalColumn,
                    String.format("=%s%d+%s%d", columnLetter(wageColumn), excelRow, columnLetter(otherColumn), excelRow));
            return;
        }

        // STRUCTURE rows and any unmatched role get constants. Missing amounts leave the cells
        // blank.
        setNumeric(sheet, rowIndex, wageColumn, row.getWage());
        setNumeric(sheet, rowIndex, otherColumn, row.getOther());
        setNumeric(sheet, rowIndex, totalColumn, row.getTotal());
    }

    /**
     * Uses two passes. The first classifies rows, records the first manufacturing, surcharge and
     * rounding rows, and collects UPos ids of contributing detail rows. The second needs the full
     * id set to decide which detail rows are direct.
     */
    private ExportAnalysis analyzeRows(List<K7DetailRow> rows) {
        ExportAnalysis analysis = new ExportAnalysis();
        Set<String> amountBearingUposIds = new HashSet<>();

        for (int i = 0; i < rows.size(); i++) {
            K7DetailRow row = rows.get(i);
            ExportRowRole role = classifyRow(row);
            analysis.roles.add(role);
            // Only the first row of each kind is recorded. Later rows with the same role still get
            // formulas but are never referenced by the summary.
            if (role == ExportRowRole.HERSTELLKOSTEN && analysis.manufacturingExportRow == null) {
                analysis.manufacturingExportRow = i;
                analysis.originalManufacturingWage = row.getWage();
                analysis.originalManufacturingOther = row.getOther();
            } else if (role == ExportRowRole.ZUSCHLAG && analysis.surchargeExportRow == null) {
                analysis.surchargeExportRow = i;
                analysis.originalSurchargeWage = row.getWage();
                analysis.originalSurchargeOther = row.getOther();
            } else if (role == ExportRowRole.RUNDUNGSAUSGLEICH && analysis.roundingExportRow == null) {
                analysis.roundingExportRow = i;
            }

            if (isAmountBearingDetailRole(role) && row.isContributesToPositionCost()) {
                String uPosId = extractUposId(row);
                if (uPosId != null) {
                    amountBearingUposIds.add(uPosId);
                }
            }
        }

        // Each DETAIL row becomes DETAIL_INTERNAL or DETAIL_DIRECT. Only direct rows add to the
        // original and recomputed direct sums used for surcharge derivation.
        for (int i = 0; i < rows.size(); i++) {
            if (!isAmountBearingDetailRole(analysis.roles.get(i))) {
                continue;
            }
            if (!rows.get(i).isContributesToPositionCost()) {
                analysis.roles.set(i, ExportRowRole.DETAIL_INTERNAL);
            } else if (isDirectContributionRow(rows.get(i), amountBearingUposIds)) {
                analysis.roles.set(i, ExportRowRole.DETAIL_DIRECT);
                analysis.originalDirectWage += safeNumber(rows.get(i).getWage());
                analysis.originalDirectOther += safeNumber(rows.get(i).getOther());
                // Adds what the sheet formulas will compute for this row, so the validated cost
                // hierarchy can compare against the values Excel will produce.
                double[] dynamicComponents = calculateDynamicDetailComponents(rows.get(i));
                analysis.dynamicDirectWage += dynamicComponents[0];
                analysis.dynamicDirectOther += dynamicComponents[1];
            } else {
                analysis.roles.set(i, ExportRowRole.DETAIL_INTERNAL);
            }
        }
        return analysis;
    }

    /**
     * Mirrors the detail formulas of writeContributionCells in Java. For example, quantity 2,
     * price 50, wage 30 and other 10 give {75, 25}, the same as the cells.
     */
    private double[] calculateDynamicDetailComponents(K7DetailRow row) {
        if (row == null || row.isPdfCostFallback() || hasZeroSplitBase(row)) {
            return new double[]{safeNumber(row == null ? null : row.getWage()),
                    safeNumber(row == null ? null : row.getOther())};
        }

        double base = safeNumber(row.getQuantity()) * safeNumber(row.getPricePerUnit());
        if (isPureLohnRow(row)) {
            return new double[]{base, 0.0};
        }
        if (isPureOtherRow(row)) {
            return new double[]{0.0, base};
        }

        double splitBase = safeNumber(row.getWage()) + safeNumber(row.getOther());
        if (Math.abs(splitBase) < EPSILON) {
            return new double[]{0.0, 0.0};
        }
        double wage = base * safeNumber(row.getWage()) / splitBase;
        return new double[]{wage, base - wage};
    }

    /**
     * Checks prefixes in a fixed order, so "Herstellkosten…" wins before the generic summary
     * prefixes. Rows without text, or text-only rows without amounts, become STRUCTURE.
     */
    private ExportRowRole classifyRow(K7DetailRow row) {
        if (row == null) {
            return ExportRowRole.STRUCTURE;
        }
        String description = firstNonBlank(row.getDescription(), row.getRawText()).trim();
        if (description.isEmpty()) {
            return ExportRowRole.STRUCTURE;
        }
        if (description.startsWith("Herstellkosten")) {
            return ExportRowRole.HERSTELLKOSTEN;
        }
        if (description.startsWith("Zuschlag")) {
            return ExportRowRole.ZUSCHLAG;
        }
        if (description.startsWith("Rundungsausgleich")) {
            return ExportRowRole.RUNDUNGSAUSGLEICH;
        }
        if (description.startsWith("Einheitspreis")
                || description.startsWith("Gesamtbetrag")
                || description.startsWith("Gesamt ")
                || description.startsWith("Positionspreis")) {
            return ExportRowRole.STRUCTURE;
        }
        return hasOutputAmounts(row) ? ExportRowRole.DETAIL : ExportRowRole.STRUCTURE;
    }

    private boolean isAmountBearingDetailRole(ExportRowRole role) {
        return role == ExportRowRole.DETAIL;
    }

    /**
     * A row is not direct when a shorter contributing id is a prefix of its id. For example, with
     * ids "12" and "123", "123" becomes internal while "12" stays direct. Rows without an id are
     * always direct.
     */
    private boolean isDirectContributionRow(K7DetailRow row, Set<String> amountBearingUposIds) {
        String uPosId = extractUposId(row);
        if (uPosId == null) {
            return true;
        }

        for (String candidate : amountBearingUposIds) {
            if (candidate.length() < uPosId.length() && uPosId.startsWith(candidate)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The description, or the raw text when the description is blank, is trimmed before matching,
     * so leading spaces do not defeat the ^ anchor.
     */
    private String extractUposId(K7DetailRow row) {
        String description = firstNonBlank(row == null ? null : row.getDescription(),
                row == null ? null : row.getRawText()).trim();
        Matcher matcher = UPOS_ID_PATTERN.matcher(description);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * For direct rows [20, 21] in column E this yields "=ROUND(SUM(E21,E22),2)". With no direct
     * rows it yields "=0".
     */
    private String buildManufacturingCostFormula(List<Integer> directRows, String column, boolean preservePrecision) {
        if (directRows == null || directRows.isEmpty()) {
            return "=0";
        }
        String sum = buildInlineSumExpression(column, directRows);
        return preservePrecision ? "=" + sum : "=ROUND(" + sum + ",2)";
    }

    /**
     * The rate is the original surcharge divided by the original manufacturing amount. For
     * example, 20 on 200 gives 0.1, and with the manufacturing row at zero-based 30 the result is
     * "=IFERROR(E31*0.1000000000,0)".
     */
    private String buildExplicitSurchargeFormula(ExportAnalysis analysis, boolean recognized, boolean wage) {
        if (analysis == null || analysis.manufacturingRow == null) {
            return "=0";
        }

        int manufacturingExcelRow = analysis.manufacturingRow + 1;
        String manufacturingColumn = recognized ? (wage ? "L" : "M") : (wage ? "E" : "F");
        Double rate = wage ? analysis.getExplicitWageSurchargeRate() : analysis.getExplicitOtherSurchargeRate();
        if (!isValidNumber(rate) || Math.abs(rate) < EPSILON) {
            return "=0";
        }
        return String.format(Locale.US, "=IFERROR(%s%d*%s,0)",
                manufacturingColumn,
                manufacturingExcelRow,
                toFormulaNumber(rate));
    }

    /**
     * Each part returns an expression without "=", so the three can be joined into one IFERROR
     * sum.
     */
    private String buildUnitPriceComponentFormula(
            K7Position position,
            ExportAnalysis analysis,
            boolean recognized,
            boolean wage
    ) {
        String manufacturing = buildManufacturingCostSourceFormula(position, analysis, recognized, wage);
        String surcharge = buildDerivedSurchargeSourceFormula(position, analysis, recognized, wage);
        String rounding = buildRoundingSourceFormula(position, analysis, recognized, wage);
        return "=IFERROR(" + manufacturing + "+" + surcharge + "+" + rounding + ",0)";
    }

    /**
     * Prefers the Herstellkosten cell, then a SUM over the direct rows, then the effective unit
     * price as a constant.
     */
    private String buildManufacturingCostSourceFormula(K7Position position, ExportAnalysis analysis, boolean recognized, boolean wage) {
        if (analysis != null && analysis.manufacturingRow != null) {
            return cellRef(analysis.manufacturingRow, recognized ? (wage ? 11 : 12) : (wage ? 4 : 5));
        }
        if (analysis != null && !analysis.directRows.isEmpty()) {
            return buildInlineSumExpression(recognized ? (wage ? "L" : "M") : (wage ? "E" : "F"), analysis.directRows);
        }

        Double fallback = wage ? effectiveUnitPriceWage(position) : effectiveUnitPriceOther(position);
        Double rounding = wage ? (position == null ? null : position.getRoundingWage()) : (position == null ? null : position.getRoundingOther());
        if (isValidNumber(fallback) && isValidNumber(rounding)) {
            // Rounding is subtracted here because buildRoundingSourceFormula adds it back, so the
            // three parts together still equal the unit price.
            return "ROUND(" + toFormulaNumber(fallback - rounding) + ",10)";
        }
        if (isValidNumber(fallback)) {
            return "ROUND(" + toFormulaNumber(fallback) + ",10)";
        }
        return "0";
    }

    /**
     * An explicit Zuschlag row is referenced directly. Otherwise the surcharge is the
     * manufacturing expression times a derived rate, or "0" when that rate is zero.
     */
    private String buildDerivedSurchargeSourceFormula(K7Position position, ExportAnalysis analysis, boolean recognized, boolean wage) {
        if (analysis != null && analysis.surchargeRow != null) {
            return cellRef(analysis.surchargeRow, recognized ? (wage ? 11 : 12) : (wage ? 4 : 5));
        }
        Double rate = deriveSurchargeRate(position, analysis, wage);
        if (!isValidNumber(rate) || Math.abs(rate) < EPSILON) {
            return "0";
        }

        String manufacturing = buildManufacturingCostSourceFormula(position, analysis, recognized, wage);
        return String.format(Locale.US, "IFERROR((%s)*%s,0)", manufacturing, toFormulaNumber(rate));
    }

    /**
     * Picks the explicit rate first, then 0 when synthetic surcharges are suppressed. Otherwise it
     * derives the rate from the remainder of the unit price. For example, unit wage 110, rounding
     * 0.5 and manufacturing 100 give (110-0.5-100)/100 = 0.095.
     */
    private Double deriveSurchargeRate(K7Position position, ExportAnalysis analysis, boolean wage) {
        if (analysis == null) {
            return 0.0;
        }
        Double explicitRate = wage ? analysis.getExplicitWageSurchargeRate() : analysis.getExplicitOtherSurchargeRate();
        if (isValidNumber(explicitRate) && Math.abs(explicitRate) >= EPSILON) {
            return explicitRate;
        }

        if (position != null && position.isSuppressSyntheticResidualSurcharge()) {
            return 0.0;
        }

        // With a validated cost hierarchy, the recomputed direct sum replaces the parsed
        // manufacturing amount, as long as it is not zero.
        Double manufacturing = analysis.originalManufacturing(wage);
        if (position != null && position.isValidatedCostHierarchy()) {
            Double dynamicManufacturing = analysis.dynamicManufacturing(wage);
            if (isValidNumber(dynamicManufacturing) && Math.abs(dynamicManufacturing) >= EPSILON) {
                manufacturing = dynamicManufacturing;
            }
        }
        Double unitPrice = wage ? effectiveUnitPriceWage(position) : effectiveUnitPriceOther(position);
        Double rounding = wage ? (position == null ? null : position.getRoundingWage()) : (position == null ? null : position.getRoundingOther());
        if (!isValidNumber(manufacturing) || Math.abs(manufacturing) < EPSILON || !isValidNumber(unitPrice)) {
            return 0.0;
        }

        double residual = safeNumber(unitPrice) - safeNumber(rounding) - manufacturing;
        if (Math.abs(residual) < EPSILON) {
            return 0.0;
        }
        return residual / manufacturing;
    }

    /**
     * Uses the rounding row's cell when one exists. Otherwise it uses the position's rounding
     * value as a constant, or "0".
     */
    private String buildRoundingSourceFormula(K7Position position, ExportAnalysis analysis, boolean recognized, boolean wage) {
        if (analysis != null && analysis.roundingRow != null) {
            return cellRef(analysis.roundingRow, recognized ? (wage ? 11 : 12) : (wage ? 4 : 5));
        }
        Double rounding = wage ? (position == null ? null : position.getRoundingWage()) : (position == null ? null : position.getRoundingOther());
        if (!isValidNumber(rounding)) {
            return "0";
        }
        return "ROUND(" + toFormulaNumber(rounding) + ",10)";
    }

    /**
     * Returns an expression without "=", such as "SUM(L11,L13)" for zero-based rows [10, 12] in
     * column L.
     */
    private String buildInlineSumExpression(String column, List<Integer> zeroBasedRows) {
        if (zeroBasedRows == null || zeroBasedRows.isEmpty()) {
            return "0";
        }

        StringBuilder builder = new StringBuilder("SUM(");
        for (int i = 0; i < zeroBasedRows.size(); i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(column).append(zeroBasedRows.get(i) + 1);
        }
        builder.append(')');
        return builder.toString();
    }

    /**
     * Converts zero-based coordinates to A1 form; for example, row 30, column 11 becomes "L31".
     */
    private String cellRef(Integer zeroBasedRow, int zeroBasedColumn) {
        return columnLetter(zeroBasedColumn) + (zeroBasedRow + 1);
    }

    private void setConstantFormulaOrZero(XSSFSheet sheet, int rowIndex, int columnIndex, Double value) {
        if (!isValidNumber(value)) {
            setFormula(sheet, rowIndex, columnIndex, "=0");
            return;
        }
        setFormula(sheet, rowIndex, columnIndex, "=ROUND(" + toFormulaNumber(value) + ",2)");
    }

    /**
     * Locale.US forces a dot decimal separator, as Excel formula syntax requires. Ten places keep
     * rates precise, so 0.095 becomes "0.0950000000".
     */
    private String toFormulaNumber(Double value) {
        return String.format(Locale.US, "%.10f", value);
    }

    private String buildSumFormula(String column, List<Integer> zeroBasedRows) {
        if (zeroBasedRows == null || zeroBasedRows.isEmpty()) {
            return "=0";
        }
        StringBuilder builder = new StringBuilder("=ROUND(SUM(");
        for (int i = 0; i < zeroBasedRows.size(); i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(column).append(zeroBasedRows.get(i) + 1);
        }
        builder.append("),2)");
        return builder.toString();
    }

    /**
     * True when wage is valid and other is missing or below EPSILON. Rows where both are zero are
     * already caught earlier by hasZeroSplitBase.
     */
    private boolean isPureLohnRow(K7DetailRow row) {
        return isValidNumber(row == null ? null : row.getWage())
                && (!isValidNumber(row == null ? null : row.getOther()) || Math.abs(safeNumber(row.getOther())) < EPSILON);
    }

    private boolean isPureOtherRow(K7DetailRow row) {
        return isValidNumber(row == null ? null : row.getOther())
                && (!isValidNumber(row == null ? null : row.getWage()) || Math.abs(safeNumber(row.getWage())) < EPSILON);
    }

    /**
     * Requires both amounts to be valid; a row with only one amount never counts as a zero split
     * base.
     */
    private boolean hasZeroSplitBase(K7DetailRow row) {
        return row != null && isValidNumber(row.getWage()) && isValidNumber(row.getOther())
                && Math.abs(safeNumber(row.getWage()) + safeNumber(row.getOther())) < EPSILON;
    }

    private double safeNumber(Double value) {
        return value == null ? 0.0 : value.doubleValue();
    }

    /**
     * Converts in bijective base 26. Zero-based 27 gives number 28: remainder 1 gives "B", then
     * 27/26 = 1 gives "A", so the result is "AB".
     */
    private String columnLetter(int zeroBasedColumn) {
        StringBuilder builder = new StringBuilder();
        int columnNumber = zeroBasedColumn + 1;
        while (columnNumber > 0) {
            int remainder = (columnNumber - 1) % 26;
            builder.insert(0, (char) ('A' + remainder));
            columnNumber = (columnNumber - 1) / 26;
        }
        return builder.toString();
    }

    /**
     * Blanks A through N, the full width of both sides. The row is created if missing so later
     * writes have a target.
     */
    private void clearDynamicDetailCells(XSSFSheet sheet, int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        for (int col = 0; col <= 13; col++) {
            clearCell(row, col);
        }
    }

    private void clearSummaryCells(XSSFSheet sheet, PruefexemplarBlockContext context) {
        clearCellsInRow(sheet, context.getUnitPriceRow(), 0, 13);
        clearCellsInRow(sheet, context.getPositionPriceRow(), 0, 13);
    }

    private void clearCellsInRow(XSSFSheet sheet, int rowIndex, int firstCol, int lastCol) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        for (int col = firstCol; col <= lastCol; col++) {
            clearCell(row, col);
        }
    }

    /**
     * A failure to remove a formula is ignored, and setBlank still runs so the cell ends up empty
     * either way.
     */
    private void clearCell(Row row, int columnIndex) {
        Cell cell = row.getCell(columnIndex);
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

    /**
     * A position needs at least one valid effective unit-price component for the single fallback
     * row to be written.
     */
    private boolean hasPdfUnitPrice(K7Position position) {
        return position != null && (isValidNumber(effectiveUnitPriceWage(position))
                || isValidNumber(effectiveUnitPriceOther(position))
                || isValidNumber(effectiveUnitPriceTotal(position)));
    }

    /**
     * Prefers the position total divided by quantity and falls back to the stated unit price. The
     * same rule applies to other and total.
     */
    private Double effectiveUnitPriceWage(K7Position position) {
        Double fromTotal = dividePositionTotalByQuantity(position == null ? null : position.getPositionPriceWage(),
                position == null ? null : position.getQuantity());
        return fromTotal != null ? fromTotal : (position == null ? null : position.getUnitPriceWage());
    }

    private Double effectiveUnitPriceOther(K7Position position) {
        Double fromTotal = dividePositionTotalByQuantity(position == null ? null : position.getPositionPriceOther(),
                position == null ? null : position.getQuantity());
        return fromTotal != null ? fromTotal : (position == null ? null : position.getUnitPriceOther());
    }

    private Double effectiveUnitPriceTotal(K7Position position) {
        Double fromTotal = dividePositionTotalByQuantity(position == null ? null : position.getPositionPriceTotal(),
                position == null ? null : position.getQuantity());
        return fromTotal != null ? fromTotal : (position == null ? null : position.getUnitPriceTotal());
    }

    /**
     * Returns null for invalid inputs or a near-zero quantity, so callers fall back to unit
     * prices. For example, 250 divided by quantity 5 gives 50.
     */
    private Double dividePositionTotalByQuantity(Double positionTotal, Double quantity) {
        if (!isValidNumber(positionTotal) || !isValidNumber(quantity) || Math.abs(quantity) < EPSILON) {
            return null;
        }
        return positionTotal / quantity;
    }

    /**
     * Null, NaN and infinite values count as missing everywhere amounts are checked.
     */
    private boolean isValidNumber(Double value) {
        return value != null && !value.isNaN() && !value.isInfinite();
    }

    /**
     * Never returns null: a blank first value falls back to the second, and a null second value
     * becomes "".
     */
    private String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        return second == null ? "" : second;
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Blank or null text clears the cell instead of writing an empty string.
     */
    private void setString(XSSFSheet sheet, int rowIndex, int columnIndex, String value) {
        Cell cell = getOrCreateCell(sheet, rowIndex, columnIndex);
        if (value == null || value.isBlank()) {
            cell.setBlank();
            return;
        }
        cell.setCellValue(value);
    }

    private void setNumeric(XSSFSheet sheet, int rowIndex, int columnIndex, Double value) {
        Cell cell = getOrCreateCell(sheet, rowIndex, columnIndex);
        if (!isValidNumber(value)) {
            cell.setBlank();
            return;
        }
        cell.setCellValue(value.doubleValue());
    }

    /**
     * A quantity expression is written as an Excel formula. If the evaluator rejects it with
     * IllegalArgumentException, the parsed numeric quantity is used instead.
     */
    private void setQuantity(XSSFSheet sheet, int rowIndex, int columnIndex, K7DetailRow row) {
        if (row != null && row.getQuantityFormula() != null && !row.getQuantityFormula().isBlank()) {
            try {
                String excelFormula = QUANTITY_FORMULA_EVALUATOR.toExcelFormula(row.getQuantityFormula());
                getOrCreateCell(sheet, rowIndex, columnIndex).setCellFormula(excelFormula);
                return;
            } catch (IllegalArgumentException ignored) {
                // Fall back to the numeric quantity.
            }
        }
        setNumeric(sheet, rowIndex, columnIndex, row == null ? null : row.getQuantity());
    }

    /**
     * POI's setCellFormula takes the formula without a leading "=", so the builders can return
     * "=..." and have it stripped here.
     */
    private void setFormula(XSSFSheet sheet, int rowIndex, int columnIndex, String formulaWithEquals) {
        Cell cell = getOrCreateCell(sheet, rowIndex, columnIndex);
        String formula = formulaWithEquals.startsWith("=") ? formulaWithEquals.substring(1) : formulaWithEquals;
        cell.setCellFormula(formula);
    }

    private Cell getOrCreateCell(XSSFSheet sheet, int rowIndex, int columnIndex) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        Cell cell = row.getCell(columnIndex);
        if (cell == null) {
            cell = row.createCell(columnIndex);
        }
        return cell;
    }

    /**
     * DETAIL only exists between the two passes of analyzeRows. The second pass replaces every
     * DETAIL entry with DETAIL_DIRECT or DETAIL_INTERNAL.
     */
    private enum ExportRowRole {
        DETAIL,
        DETAIL_DIRECT,
        DETAIL_INTERNAL,
        HERSTELLKOSTEN,
        ZUSCHLAG,
        RUNDUNGSAUSGLEICH,
        STRUCTURE
    }

    /**
     * Per-call state shared by the analysis, the detail writer and the summary formula builders.
     */
    private static final class ExportAnalysis {
        /**
         * One role per export row, indexed the same way as the export row list.
         */
        private final List<ExportRowRole> roles = new ArrayList<>();
        /**
         * Zero-based sheet rows of direct detail rows, appended in writing order during
         * writeDetailRows.
         */
        private final List<Integer> directRows = new ArrayList<>();
        /**
         * Export-list indexes of the first Herstellkosten, Zuschlag and Rundungsausgleich rows,
         * set by analyzeRows.
         */
        private Integer manufacturingExportRow;
        private Integer surchargeExportRow;
        private Integer roundingExportRow;
        /**
         * Zero-based sheet rows of those same rows, set by captureAbsoluteRow. They stay null
         * until writeDetailRows reaches them.
         */
        private Integer manufacturingRow;
        private Integer surchargeRow;
        private Integer roundingRow;
        /**
         * Wage and other as parsed from the first manufacturing and surcharge rows. They are the
         * inputs to the explicit surcharge rates.
         */
        private Double originalManufacturingWage;
        private Double originalManufacturingOther;
        private Double originalSurchargeWage;
        private Double originalSurchargeOther;
        /**
         * Sums of parsed wage and other over direct rows, used when no Herstellkosten row gives
         * explicit amounts.
         */
        private double originalDirectWage;
        private double originalDirectOther;
        /**
         * Sums of the recomputed direct-row components, matching what the sheet formulas produce.
         */
        private double dynamicDirectWage;
        private double dynamicDirectOther;

        /**
         * Indexes outside the role list map to STRUCTURE, so such a row only gets constant
         * amounts.
         */
        private ExportRowRole roleForExportIndex(int exportIndex) {
            return exportIndex >= 0 && exportIndex < roles.size() ? roles.get(exportIndex) : ExportRowRole.STRUCTURE;
        }

        /**
         * Only the export index recorded as the first of its kind sets the manufacturing,
         * surcharge or rounding sheet row. Every direct row is appended.
         */
        private void captureAbsoluteRow(ExportRowRole role, int exportIndex, int absoluteRow) {
            if (role == ExportRowRole.DETAIL_DIRECT) {
                directRows.add(absoluteRow);
                return;
            }
            if (role == ExportRowRole.HERSTELLKOSTEN && manufacturingExportRow != null
                    && manufacturingExportRow.intValue() == exportIndex) {
                manufacturingRow = absoluteRow;
            } else if (role == ExportRowRole.ZUSCHLAG && surchargeExportRow != null
                    && surchargeExportRow.intValue() == exportIndex) {
                surchargeRow = absoluteRow;
            } else if (role == ExportRowRole.RUNDUNGSAUSGLEICH && roundingExportRow != null
                    && roundingExportRow.intValue() == exportIndex) {
                roundingRow = absoluteRow;
            }
        }

        private Double getExplicitWageSurchargeRate() {
            return calculateRate(originalManufacturingWage, originalSurchargeWage);
        }

        private Double getExplicitOtherSurchargeRate() {
            return calculateRate(originalManufacturingOther, originalSurchargeOther);
        }

        /**
         * Prefers the parsed Herstellkosten amount, then the direct sum. A zero sum is still
         * returned when direct rows exist; null means no manufacturing basis at all.
         */
        private Double originalManufacturing(boolean wage) {
            Double explicit = wage ? originalManufacturingWage : originalManufacturingOther;
            if (isFormulaNumber(explicit)) {
                return explicit;
            }
            double direct = wage ? originalDirectWage : originalDirectOther;
            if (Math.abs(direct) >= EPSILON || !directRows.isEmpty()) {
                return direct;
            }
            return null;
        }

        /**
         * Returns the recomputed direct sum under the same rule: zero is kept when direct rows
         * exist, and null is returned otherwise.
         */
        private Double dynamicManufacturing(boolean wage) {
            double dynamic = wage ? dynamicDirectWage : dynamicDirectOther;
            if (Math.abs(dynamic) >= EPSILON || !directRows.isEmpty()) {
                return dynamic;
            }
            return null;
        }

        /**
         * Returns 0 instead of dividing when the base is missing or near zero, or when the
         * surcharge is missing.
         */
        private Double calculateRate(Double base, Double surcharge) {
            if (!isFormulaNumber(base) || Math.abs(base) < EPSILON || !isFormulaNumber(surcharge)) {
                return 0.0;
            }
            return surcharge / base;
        }

        private boolean isFormulaNumber(Double value) {
            return value != null && !value.isNaN() && !value.isInfinite();
        }
    }
}
