/*
 * Finds a quantity formula inside a detail row's description and attaches it to the row. Starting
 * at each number's first digit, the rest of the description is tried as an arithmetic expression,
 * but only if it contains an operator or parenthesis. A result counts only if it lies within half
 * a unit of the last decimal place of the PDF quantity. The closest hit wins, with ties going to
 * the longer text, and the winner goes with the raw quantity to QuantityFormulaSupport.configure.
 */
package at.appmobile.k7converter.parser.swietelsky;

import at.appmobile.k7converter.model.K7DetailRow;
import at.appmobile.k7converter.parser.common.QuantityFormulaSupport;
import at.appmobile.k7converter.util.ArithmeticExpressionEvaluator;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SwietelskyQuantityFormulaSupport {

    /**
     * Matches a digit with no letter or digit before it, so each number's first digit starts a
     * candidate, while digits inside words like "A1" or inside a longer number are skipped.
     */
    private static final Pattern CANDIDATE_START = Pattern.compile("(?<![\\p{L}\\d])\\d");
    private static final BigDecimal EPSILON = new BigDecimal("0.000000001");
    private static final ArithmeticExpressionEvaluator EVALUATOR = new ArithmeticExpressionEvaluator();

    private SwietelskyQuantityFormulaSupport() {
    }

    /**
     * Leaves the row untouched when it already has a non-blank formula, so an existing formula is
     * never overwritten here, or when any input is null or blank.
     */
    public static void configureIfPresent(K7DetailRow row, String description, String pdfQuantityRaw) {
        if (row == null
                || (row.getQuantityFormula() != null && !row.getQuantityFormula().isBlank())
                || description == null || description.isBlank()
                || pdfQuantityRaw == null || pdfQuantityRaw.isBlank()) {
            return;
        }

        String formula = findBestFormulaCandidate(description, pdfQuantityRaw);
        if (formula == null) {
            return;
        }

        QuantityFormulaSupport.configure(row, formula, pdfQuantityRaw);
    }

    private static String findBestFormulaCandidate(String description, String pdfQuantityRaw) {
        // A quantity that parseDecimal cannot read throws NumberFormatException here, outside the
        // try below, so the exception reaches the caller of configureIfPresent.
        BigDecimal pdfQuantity = parseDecimal(pdfQuantityRaw);
        BigDecimal tolerance = tolerance(decimalPlaces(pdfQuantityRaw));
        String normalized = description.trim().replaceAll("\\s+", " ");

        String bestCandidate = null;
        BigDecimal bestDifference = null;

        Matcher matcher = CANDIDATE_START.matcher(normalized);
        while (matcher.find()) {
            // Example: for "Flaeche 4+2*3" and quantity "10", the candidate "4+2*3" gives 10 and
            // is kept, while "2*3" gives 6, whose difference of 4 exceeds the 0.5 tolerance; the
            // lone "3" has no operator.
            String candidate = normalized.substring(matcher.start()).trim();
            if (!containsArithmetic(candidate)) {
                continue;
            }

            try {
                BigDecimal calculated = EVALUATOR.evaluate(candidate);
                BigDecimal difference = calculated.subtract(pdfQuantity).abs();
                if (difference.compareTo(tolerance) > 0) {
                    continue;
                }

                // Candidates found earlier are always longer, so on an equal difference the
                // leftmost candidate is kept.
                if (bestDifference == null
                        || difference.compareTo(bestDifference) < 0
                        || (difference.compareTo(bestDifference) == 0
                        && candidate.length() > bestCandidate.length())) {
                    bestCandidate = candidate;
                    bestDifference = difference;
                }
            } catch (IllegalArgumentException | ArithmeticException ignored) {
                // no usable formula candidate at this position
            }
        }

        return bestCandidate;
    }

    private static boolean containsArithmetic(String candidate) {
        return candidate.indexOf('+') >= 0
                || candidate.indexOf('-') >= 0
                || candidate.indexOf('*') >= 0
                || candidate.indexOf('/') >= 0
                || candidate.indexOf('(') >= 0
                || candidate.indexOf(')') >= 0;
    }

    /**
     * Treats whichever of comma or dot comes last as the decimal separator and drops the other
     * one: "1.234,5" and "1,234.5" both become 1234.5, and "12,5" becomes 12.5.
     */
    private static BigDecimal parseDecimal(String raw) {
        String normalized = raw.trim().replace(" ", "").replace("\u00A0", "");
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

    /**
     * Counts the characters after the last comma or dot, so "12,50" gives 2 and "7" gives 0.
     */
    private static int decimalPlaces(String raw) {
        String normalized = raw == null ? "" : raw.trim().replace(" ", "").replace("\u00A0", "");
        int separator = Math.max(normalized.lastIndexOf(','), normalized.lastIndexOf('.'));
        if (separator < 0) {
            return 0;
        }
        return Math.max(0, normalized.length() - separator - 1);
    }

    /**
     * Gives half a unit of the last place plus EPSILON, so a quantity with 2 places gets
     * 0.005000001 and one with 0 places gets 0.500000001.
     */
    private static BigDecimal tolerance(int decimalPlaces) {
        return BigDecimal.ONE.movePointLeft(Math.max(0, decimalPlaces))
                .multiply(new BigDecimal("0.5"))
                .add(EPSILON);
    }
}
