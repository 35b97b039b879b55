/*
 * Checks the price-list layout, with one cell per line and a number and quantity repeated after a
 * page break, so that the following position still gets its own number with its trailing dot,
 * quantity 4,00 and unit "Stück".
 */
package at.appmobile.k7converter.parser.swietelsky;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.appmobile.k7converter.model.K7Document;
import at.appmobile.k7converter.model.K7Position;

import java.util.List;

import org.junit.jupiter.api.Test;

class SwietelskyParserServiceTest {

    @Test
    void priceListPositionsKeepTheirOwnQuantity() {
        K7Document document = new SwietelskyParserService().parse("lv.pdf", List.of(
                "Swietelsky AG",
                "Positions-Nr. Positionstext Menge Einheit EP-Lohn EP-Sonstiges EP GP",
                "01.02.03.01.", "Humus abtragen", "120,00 m³", "Z", "2,10", "3,80", "5,90", "708,00",
                // The same position repeated on the next page.
                "01.02.03.01.", "120,00 m³",
                "01.02.03.02.", "Schachtabdeckung versetzen", "4,00 Stück", "Z", "21,00", "180,00", "201,00", "804,00"));

        K7Position second = document.getPositions().get(1);
        assertEquals("01.02.03.02.", second.getNumber());
        assertEquals(4.0, second.getQuantity());
        assertEquals("Stück", second.getUnit());
    }
}
