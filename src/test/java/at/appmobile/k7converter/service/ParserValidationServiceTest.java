/*
 * Checks the validation step, which stores the parser name, the position sum, the PDF total found
 * in the text and a status for the document and for each position. The tests cover three document
 * outcomes by the size of the difference and five position statuses with their confidence scores.
 * A position without a total price counts as quantity × unit price, and the sum is rounded to
 * cents.
 */
package at.appmobile.k7converter.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import at.appmobile.k7converter.model.K7Document;
import at.appmobile.k7converter.model.K7Position;
import at.appmobile.k7converter.model.K7PositionStatus;
import at.appmobile.k7converter.model.K7ValidationStatus;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ParserValidationServiceTest {

    private final ParserValidationService service = new ParserValidationService();

    /**
     * Each total line comes after an earlier "Gesamtpreis in EUR 5,00", and the later line's value
     * is the one used. The difference is positions minus PDF: 1000 − 1000,01 = −0,01 (OK), 1000 −
     * 1008 = −8 (WARNUNG) and 1000 − 1200 = −200 (FEHLER). The "20 %" in the second line is not
     * taken as the total.
     */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
            "Gesamtpreis in EUR 1.000,01; OK; -0.01",
            "Angebotssumme gesamt netto 20 % 1.008,00; WARNUNG; -8.0",
            "Gesamtbetrag h 1.200,00; FEHLER; -200.0"
    })
    void comparesPositionSumWithPdfTotal(String totalLine, K7ValidationStatus status, double difference) {
        // 600 from the first position and 4 × 100 = 400 from the second, which has no total, gives
        // 1000.
        K7Document document = document(position(10.0, 60.0, 600.0), position(4.0, 100.0, null));

        service.validate("PORR", "lv.pdf", List.of("Gesamtpreis in EUR 5,00", totalLine, "Ende"), document);

        assertEquals("PORR", document.getParserName());
        assertEquals(1000.0, document.getParsedPositionTotal(), 1e-9);
        assertEquals(status, document.getValidationStatus());
        assertEquals(difference, document.getValidationDifference(), 1e-9);
    }

    @Test
    void withoutPdfTotalNothingIsCompared() {
        // A quantity alone counts as 0 and 3 × 33.333 = 99.999 is counted as 100.00; a line with
        // only "Summe" is not recognised as a PDF total.
        K7Document document = document(position(3.0, null, null), position(3.0, 33.333, null));

        service.validate("STRABAG", "lv.pdf", List.of("Summe 100,00"), document);

        assertNull(document.getExpectedPdfTotal());
        assertNull(document.getValidationDifference());
        assertEquals(100.0, document.getParsedPositionTotal(), 1e-9);
        assertEquals(K7ValidationStatus.NICHT_PRUEFBAR, document.getValidationStatus());
    }

    @Test
    void marksEachPositionByWhatWasRecognised() {
        // The title alone makes this position unknown (20), even though its prices are complete.
        K7Position unknown = position(1.0, 5.0, 5.0);
        unknown.setTitle("Position nicht bekannt - bitte manuell prüfen");
        // Quantity only, no prices: 40.
        K7Position noPrice = position(1.0, null, null);
        // Unit price but no total: 60.
        K7Position unitPriceOnly = position(2.0, 5.0, null);
        // 2 × 5,00 = 10,00 against a total of 10,02, a gap of 0,02: UNSICHER, 70.
        K7Position mismatch = position(2.0, 5.0, 10.02);
        // 3 × 3.333 = 9.999 against 10,00: the gap of 0,001 still counts as OK at 100.
        K7Position roundedOk = position(3.0, 3.333, 10.0);
        K7Document document = document(unknown, noPrice, unitPriceOnly, mismatch, roundedOk);

        // No text lines, so there is no PDF total and only the position statuses matter.
        service.validate("PORR", "lv.pdf", List.of(), document);

        assertStatus(unknown, K7PositionStatus.POSITION_NICHT_BEKANNT, 20);
        assertStatus(noPrice, K7PositionStatus.FEHLT_GESAMTBETRAG, 40);
        assertStatus(unitPriceOnly, K7PositionStatus.NUR_EINHEITSPREIS_ERKANNT, 60);
        assertStatus(mismatch, K7PositionStatus.UNSICHER, 70);
        assertStatus(roundedOk, K7PositionStatus.OK, 100);
        assertEquals(List.of(), roundedOk.getRecognitionWarnings());
    }

    /**
     * Every status other than OK must carry exactly one warning; the title serves as the failure
     * message so the failing case can be identified.
     */
    private void assertStatus(K7Position position, K7PositionStatus status, int confidence) {
        assertEquals(status, position.getRecognitionStatus(), position.getTitle());
        assertEquals(confidence, position.getConfidenceScore(), position.getTitle());
        if (status != K7PositionStatus.OK) {
            assertEquals(1, position.getRecognitionWarnings().size());
        }
    }

    /**
     * Any argument may be null; the title is built from the values, e.g. "Position 2.0 5.0 null",
     * so each case gets a distinct name.
     */
    private K7Position position(Double quantity, Double unitPrice, Double positionPrice) {
        K7Position position = new K7Position();
        position.setNumber("01.02.03.01.");
        position.setTitle("Position " + quantity + " " + unitPrice + " " + positionPrice);
        position.setQuantity(quantity);
        position.setUnitPriceTotal(unitPrice);
        position.setPositionPriceTotal(positionPrice);
        return position;
    }

    private K7Document document(K7Position... positions) {
        K7Document document = new K7Document();
        document.getPositions().addAll(List.of(positions));
        return document;
    }
}
