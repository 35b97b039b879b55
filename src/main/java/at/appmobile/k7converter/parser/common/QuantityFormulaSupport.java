/*
 * Checks quantity formulas on detail rows against the quantity printed in the PDF, in two steps.
 * configure runs while a row is built: it stores the formula, the raw and parsed PDF quantity and
 * its decimal places, and sets the row quantity to the PDF value. evaluate later walks a whole
 * document, replaces each configured row's quantity with the formula result, fills a missing unit
 * price, and logs a WARN when the result misses the PDF value by more than half a unit in its last
 * printed decimal.
 */
package at.appmobile.k7converter.parser.common;

import at.appmobile.k7converter.model.K7DetailRow;
import at.appmobile.k7converter.model.K7Document;
import at.appmobile.k7converter.model.K7LogEntry;
import at.appmobile.k7converter.model.K7LogLevel;
import at.appmobile.k7converter.model.K7Position;
import at.appmobile.k7converter.util.ArithmeticExpressionEvaluator;
import at.appmobile.k7converter.util.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class QuantityFormulaSupport {

    /**
     * Added to the half-unit limit so a difference only a hair above it, under 1e-9, is not
     * reported.
     */
    private static final BigDecimal TOLERANCE_EPSILON = new BigDecimal("0.000000001");
    private static final ArithmeticExpressionEvaluator EVALUATOR = new ArithmeticExpressionEvaluator();

    private QuantityFormulaSupport() {
    }

    public static void configure(K7DetailRow row,
                                 String formula,
                                 String pdfQuantityRaw) {
        // Any missing input, or PDF text that parseFlexibleDecimal cannot read, leaves the row
        // unchanged.
        if (row == null || formula == null || formula.isBlank()
                || pdfQuantityRaw == null || pdfQuantityRaw.isBlank()) {
            return;
        }

        String raw = pdfQuantityRaw.trim();
        Double pdfQuantity = NumberUtils.parseFlexibleDecimal(raw);
        if (pdfQuantity == null) {
            return;
        }

        row.setQuantityFormula(formula.trim());
        row.setPdfQuantity(pdfQuantity);
        row.setPdfQuantityRaw(raw);
        // For example 12,345 gives 3 decimal places, which later set the comparison tolerance.
        row.setPdfQuantityDecimalPlaces(decimalPlaces(raw));
        row.setQuantity(pdfQuantity);
    }

    public static void evaluate(K7Document document) {
        // Null documents, positions, rows and detail lists are skipped; warnings are appended to
        // document.getLogs(), which must then be a mutable list.
        if (document == null || document.getPositions() == null) {
            return;
        }
        for (K7Position position : document.getPositions()) {
            if (position == null || position.getDetailRows() == null) {
                continue;
            }
            for (K7DetailRow row : position.getDetailRows()) {
                evaluateRow(document, position, row);
            }
        }
    }

    private static void evaluateRow(K7Document document,
                                    K7Position position,
                                    K7DetailRow row) {
        if (row == null
                || row.getQuantityFormula() == null || row.getQuantityFormula().isBlank()
                || row.getPdfQuantity() == null
                || row.getPdfQuantityRaw() == null) {
            return;
        }

        try {
            BigDecimal calculated = EVALUATOR.evaluate(row.getQuantityFormula());
            // A NumberFormatException here is an IllegalArgumentException, so it lands in the
            // catch before the quantity is overwritten and the PDF value stays in use.
            BigDecimal pdfValue = parsePdfValue(row.getPdfQuantityRaw());
            BigDecimal tolerance = tolerance(row.getPdfQuantityDecimalPlaces());

            row.setQuantity(calculated.doubleValue());
            // A price is derived only when none was parsed, a total exists and the result is
            // nonzero: total 100 over quantity 3 gives 33.3333333333 at scale 10, stored as
            // 33.3333.
            if (row.getPricePerUnit() == null
                    && row.getTotal() != null
                    && calculated.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal derivedPrice = BigDecimal.valueOf(row.getTotal())
                        .divide(calculated, 10, RoundingMode.HALF_UP)
                        .setScale(4, RoundingMode.HALF_UP);
                row.setPricePerUnit(derivedPrice.doubleValue());
            }

            // The computed quantity is kept even when it deviates. With raw 12,35 the tolerance is
            // 0.005000000001, so 12.3475 passes and 12.34 is reported.
            BigDecimal difference = calculated.subtract(pdfValue).abs();
            if (difference.compareTo(tolerance) > 0) {
                addWarning(document, position, row,
                        "Berechnete Ansatzmenge " + calculated.toPlainString()
                                + " weicht vom PDF-Kontrollwert " + row.getPdfQuantityRaw()
                                + " ab (Differenz " + difference.toPlainString()
                                + ", Toleranz " + tolerance.toPlainString() + ").");
            }
        } catch (IllegalArgumentException | ArithmeticException ex) {
            row.setQuantity(row.getPdfQuantity());
            addWarning(document, position, row,
                    "Ansatzformel konnte nicht sicher berechnet werden; PDF-Kontrollwert "
                            + row.getPdfQuantityRaw()
                            + " wird verwendet. Ursache: " + ex.getMessage());
        }
    }

    /**
     * With both separators the later one is the decimal mark: 1.234,56 and 1,234.56 both become
     * 1234.56. A lone comma is decimal, and dots alone are kept, so 1.234.567 throws
     * NumberFormatException.
     */
    private static BigDecimal parsePdfValue(String raw) {
        String normalized = raw.trim()
                .replace(" ", "")
                .replace("\u00a0", "");
        int comma = normalized.lastIndexOf(',');
        int dot = normalized.lastIndexOf('.');
        if (comma >= 0 && dot >= 0) {
            normalized = comma > dot
                    ? normalized.replace(".", "").replace(',', '.')
                    : normalized.replace(",", "");
        } else if (comma >= 0) {
            normalized = normalized.replace(',', '.');
        }
        return new BigDecimal(normalized);
    }

    private static int decimalPlaces(String raw) {
        String normalized = raw == null ? "" : raw.trim()
                .replace(" ", "")
                .replace("\u00a0", "");
        // Counts the characters after the last comma or dot, whichever it is; text with neither
        // has 0 places.
        int separator = Math.max(normalized.lastIndexOf(','), normalized.lastIndexOf('.'));
        return separator < 0 ? 0 : Math.max(0, normalized.length() - separator - 1);
    }

    private static BigDecimal tolerance(Integer decimalPlaces) {
        // Null or negative places count as 0, giving 0.500000001.
        int scale = decimalPlaces == null ? 0 : Math.max(0, decimalPlaces);
        return BigDecimal.ONE.movePointLeft(scale)
                .multiply(new BigDecimal("0.5"))
                .add(TOLERANCE_EPSILON);
    }

    private static void addWarning(K7Document document,
                                   K7Position position,
                                   K7DetailRow row,
                                   String message) {
        // The row is named by article number, else type, else unbekannt; the position by its
        // number or unbekannt.
        String bm = firstNonBlank(row.getArticleNumber(), row.getType(), "unbekannt");
        String pos = position == null || position.getNumber() == null ? "unbekannt" : position.getNumber();
        document.getLogs().add(new K7LogEntry(
                K7LogLevel.WARN,
                "Ansatzformel",
                "Position " + pos
                        + ", BM " + bm
                        + ", Formel " + row.getQuantityFormula()
                        + ": " + message
        ));
    }

    private static String firstNonBlank(String... values) {
        // Returns the first value that is neither null nor blank, or an empty string when none is.
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }
}
