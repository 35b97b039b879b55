package at.appmobile.k7converter.parser.porr;

import at.appmobile.k7converter.model.K7DetailRow;
import at.appmobile.k7converter.parser.common.QuantityFormulaSupport;
import at.appmobile.k7converter.util.ArithmeticExpressionEvaluator;

/**
 * PORR-spezifische Erkennung von inline hinterlegten Mengenformeln.
 *
 * <p>Manche PORR-Zeilen enthalten direkt im Detailtext die Berechnung der Menge.
 * Typisches Beispiel:</p>
 *
 * <pre>
 * "ZU 115 + 2,10*2*14,00 + 115 + 14,00*2*4,00;5026,4 M2"
 * </pre>
 *
 * <p>Die weitere Verarbeitung der gefundenen Formel uebernimmt
 * {@link QuantityFormulaSupport}. Hier liegt nur die PORR-spezifische Art,
 * Formeln im Beschreibungstext aufzuspueren.</p>
 */
public final class PorrQuantityFormulaSupport {

    private static final ArithmeticExpressionEvaluator EVALUATOR = new ArithmeticExpressionEvaluator();

    private PorrQuantityFormulaSupport() {
        // Nur statische Utility-Methoden.
    }

    /**
     * Prueft einen PORR-Beschreibungstext auf eine hinterlegte Mengenformel und
     * uebergibt sie, falls vorhanden, an {@link QuantityFormulaSupport}.
     */
    public static void configureIfPresent(K7DetailRow row, String description, String pdfQuantityRaw) {
        // Does nothing when no formula is found, so the row stays untouched.
        final String formula = extract(description);
        if (formula == null) {
            return;
        }

        QuantityFormulaSupport.configure(row, formula, pdfQuantityRaw);
    }

    /**
     * Extrahiert eine vollstaendige Mengenformel aus PORR-spezifischem Freitext.
     *
     * <p>Strategie:
     * <ol>
     *   <li>bevorzugt der Text vor einem trennenden {@code ;}</li>
     *   <li>sonst erster alleinstehender Ausdruck mit Ziffern und Operatoren</li>
     * </ol>
     *
     * <p>Reine Zahlen, Buchstaben oder Einheiten werden nicht als Formel akzeptiert.</p>
     */
    public static String extract(String description) {
        if (description == null) {
            return null;
        }

        final String normalized = description.trim().replaceAll("\\s+", " ");
        if (normalized.isBlank()) {
            return null;
        }

        // Index greater than zero: a leading ";" has nothing before it and is ignored. Example:
        // "ZU 115 + 2,10*2 ;5026,4 M2" yields "ZU 115 + 2,10*2", because the text only needs one
        // digit and one operator to qualify.
        final int semicolon = normalized.indexOf(';');
        if (semicolon > 0) {
            final String beforeSemicolon = normalized.substring(0, semicolon).trim();
            if (isFormulaCandidate(beforeSemicolon)) {
                return beforeSemicolon;
            }
        }

        // Fallback: tries each start position from left to right and takes the rest of the text up
        // to its end, so trailing words become part of the candidate and must pass evaluation.
        for (int index = 0; index < normalized.length(); index++) {
            final char current = normalized.charAt(index);
            if (!(Character.isDigit(current) || current == '(' || current == '+' || current == '-')) {
                continue;
            }
            if (!isFormulaStart(normalized, index)) {
                continue;
            }

            final String candidate = normalized.substring(index).trim();
            if (isFormulaCandidate(candidate)) {
                try {
                    // Only text the evaluator accepts is returned; its result is discarded here.
                    EVALUATOR.evaluate(candidate);
                    return candidate;
                } catch (IllegalArgumentException ignored) {
                    // Dann ist es vermutlich keine echte Formel, sondern nur
                    // ein zufaelliger Ziffernwert im Freitext.
                }
            }
        }

        return null;
    }

    /**
     * A formula must not begin inside a word or number, so "A12+3" does not yield "12+3". Index 0
     * is always a valid start.
     */
    private static boolean isFormulaStart(String value, int index) {
        if (index <= 0) {
            return true;
        }

        final char previous = value.charAt(index - 1);
        return !Character.isLetterOrDigit(previous) && previous != '_';
    }

    private static boolean isFormulaCandidate(String value) {
        if (value == null) {
            return false;
        }

        final String normalized = value.trim();
        if (normalized.isBlank()) {
            return false;
        }
        // Requires a digit plus at least one operator or parenthesis. A lone "-5" qualifies
        // because of its minus sign.
        if (!normalized.matches(".*\\d.*")) {
            return false;
        }

        return normalized.contains("*")
                || normalized.contains("/")
                || normalized.contains("+")
                || normalized.contains("-")
                || normalized.contains("(")
                || normalized.contains(")");
    }
}
