/*
 * Runs after parsing. validate first marks each position whose title or prices are missing or
 * inconsistent, then sums the positions and compares the sum with the last total printed in the
 * PDF lines. The comparison writes the expected total, the parsed total, the difference and one of
 * four statuses into the document. A position carries its mark in three places: its status, a
 * confidence score that only goes down, and its warning list.
 */
package at.appmobile.k7converter.service;

import at.appmobile.k7converter.model.K7Document;
import at.appmobile.k7converter.model.K7Position;
import at.appmobile.k7converter.model.K7PositionStatus;
import at.appmobile.k7converter.model.K7ValidationStatus;
import at.appmobile.k7converter.util.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares the parsed positions with the document total printed in the PDF and gives each
 * position a recognition status for the Report sheet.
 */
public class ParserValidationService {

    private static final String UNKNOWN_POSITION_TITLE = "Position nicht bekannt - bitte manuell prüfen";
    /**
     * A difference of up to one cent counts as equal, which absorbs rounding in the printed
     * amounts.
     */
    private static final double CENT_TOLERANCE = 0.01;
    /**
     * Above one cent, a difference of up to 1 % of the expected total is a warning and anything
     * larger is an error. Example: an expected total of 1500.00 allows up to 15.00.
     */
    private static final double WARNING_SHARE = 0.01;
    /**
     * Matches a digit run with an optional leading minus and any '.' or ',' inside, such as
     * "1.512,00". Reading the separators is left to NumberUtils.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("[-]?\\d[\\d\\.,]*");

    public void validate(String parserName, String sourceFileName, List<String> lines, K7Document document) {
        // A null document is ignored. Null entries inside the position list are skipped here and
        // in sumPositions.
        if (document == null) {
            return;
        }
        document.setParserName(parserName);

        for (K7Position position : document.getPositions()) {
            if (position != null) {
                validatePosition(position);
            }
        }

        // lines must not be null, because findDocumentTotal iterates over it directly.
        Double expected = findDocumentTotal(lines);
        double parsed = roundToCents(sumPositions(document));
        document.setExpectedPdfTotal(expected);
        document.setParsedPositionTotal(parsed);

        if (expected == null) {
            document.setValidationDifference(null);
            document.setValidationStatus(K7ValidationStatus.NICHT_PRUEFBAR);
            return;
        }

        // Rounded again so tiny binary remainders cannot push an equal pair past the tolerance.
        // Example: parsed 1512.00 against expected 1500.00 gives 12.00; that is above 0.01 but not
        // above 15.00, so the status is WARNUNG.
        double difference = roundToCents(parsed - expected);
        document.setValidationDifference(difference);
        if (Math.abs(difference) <= CENT_TOLERANCE) {
            document.setValidationStatus(K7ValidationStatus.OK);
        } else if (Math.abs(difference) <= Math.abs(expected) * WARNING_SHARE) {
            document.setValidationStatus(K7ValidationStatus.WARNUNG);
        } else {
            document.setValidationStatus(K7ValidationStatus.FEHLER);
        }
    }

    /**
     * The first rule that applies decides the status; a position none applies to stays OK.
     */
    private void validatePosition(K7Position position) {
        Double quantity = position.getQuantity();
        Double unitPrice = position.getUnitPriceTotal();
        Double positionPrice = position.getPositionPriceTotal();

        if (UNKNOWN_POSITION_TITLE.equals(position.getTitle())) {
            mark(position, K7PositionStatus.POSITION_NICHT_BEKANNT, 20,
                    "Positionstitel nicht erkannt, bitte manuell prüfen.");
        } else if (positionPrice == null && unitPrice == null) {
            mark(position, K7PositionStatus.FEHLT_GESAMTBETRAG, 40,
                    "Weder Positionspreis noch Einheitspreis erkannt.");
        } else if (positionPrice == null) {
            mark(position, K7PositionStatus.NUR_EINHEITSPREIS_ERKANNT, 60,
                    "Nur Einheitspreis erkannt, Gesamtbetrag fehlt.");
        } else if (quantity != null && unitPrice != null
                && Math.abs(quantity * unitPrice - positionPrice) > CENT_TOLERANCE) {
            mark(position, K7PositionStatus.UNSICHER, 70,
                    "Menge x Einheitspreis weicht vom Positionspreis ab.");
        }
    }

    private void mark(K7Position position, K7PositionStatus status, int confidence, String warning) {
        position.setRecognitionStatus(status);
        // Taking the minimum means a mark can only lower the score, never raise it: the result is
        // the lower of the existing score and this rule's value.
        position.setConfidenceScore(Math.min(position.getConfidenceScore(), confidence));
        position.addRecognitionWarning(warning);
    }

    /**
     * Takes the position price, else quantity times unit price; positions with neither are left
     * out.
     */
    private double sumPositions(K7Document document) {
        double sum = 0.0;
        for (K7Position position : document.getPositions()) {
            if (position == null) {
                continue;
            }
            // Example: a position price of 708.00 is added as it is, while a position with 4 ×
            // 201.00 and no position price adds 804.00.
            if (position.getPositionPriceTotal() != null) {
                sum += position.getPositionPriceTotal();
            } else if (position.getQuantity() != null && position.getUnitPriceTotal() != null) {
                sum += position.getQuantity() * position.getUnitPriceTotal();
            }
        }
        return sum;
    }

    /**
     * The last number of the last total line, read as the Swietelsky and Held+Francke parsers read
     * the document total.
     */
    private Double findDocumentTotal(List<String> lines) {
        Double result = null;
        for (String line : lines) {
            if (line != null && (line.startsWith("Gesamtpreis in EUR")
                    || line.startsWith("Angebotssumme gesamt netto")
                    || line.startsWith("Gesamtbetrag h"))) {
                // Every number in the line is tried and the last readable one wins. A later
                // matching line overwrites an earlier one.
                Matcher matcher = NUMBER_PATTERN.matcher(line);
                while (matcher.find()) {
                    Double value = NumberUtils.parseFlexibleDecimal(matcher.group());
                    if (value != null) {
                        result = value;
                    }
                }
            }
        }
        return result;
    }

    private double roundToCents(double value) {
        // BigDecimal.valueOf uses the double's shortest decimal text, so 2.675 rounds HALF_UP to
        // 2.68, not to the 2.67 the exact binary value would give.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
