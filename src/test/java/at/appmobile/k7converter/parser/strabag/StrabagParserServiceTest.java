/*
 * Checks that a numbered section heading closes the open position, so the heading and its text do
 * not become detail rows. It also checks that a resource line whose price is a whole number and
 * has no unit keeps a null unit, while its price and total are still read.
 */
package at.appmobile.k7converter.parser.strabag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import at.appmobile.k7converter.model.K7DetailRow;
import at.appmobile.k7converter.model.K7Document;

import java.util.List;

import org.junit.jupiter.api.Test;

class StrabagParserServiceTest {

    @Test
    void sectionHeadingClosesPositionAndIntegerPriceIsNoUnit() {
        // "2. Kanalarbeiten" and "Kanal laut Plan" follow the first position's unit-price line;
        // the assertion that exactly two descriptions remain shows neither was attached to it.
        K7Document document = new StrabagParserService().parse("lv.pdf", List.of(
                "STRABAG AG",
                "01.02.01001. Aushub Baugrube maschinell 120,00 m³",
                "Facharbeiter 0,05 h 42,00 2,10 0,00 2,10",
                "Bagger 0,04 95 0,00 3,80 3,80",
                "Einheitspreis je m³ 2,10 3,80 5,90",
                "2. Kanalarbeiten",
                "Kanal laut Plan",
                "01.02.02001. Schachtabdeckung versetzen 4,00 Stück",
                "Facharbeiter 0,50 h 42,00 21,00 0,00 21,00",
                "Einheitspreis je Stück 21,00 0,00 21,00"));

        List<K7DetailRow> rows = document.getPositions().get(0).getDetailRows();
        assertEquals(List.of("Facharbeiter", "Bagger"), rows.stream().map(K7DetailRow::getDescription).toList());
        // In "Bagger 0,04 95 0,00 3,80 3,80", the integer 95 stands where a unit would be; it must
        // be read as the price 95.0 and not as a unit, and the total is 3,80 (0,04 × 95).
        K7DetailRow bagger = rows.get(1);
        assertNull(bagger.getUnit());
        assertEquals(95.0, bagger.getPricePerUnit());
        assertEquals(3.8, bagger.getTotal());
    }
}
