/*
 * Covers two layouts the parser reads: K7 blocks with the unit typed as "m2" and a title that may
 * wrap onto the next line, and a price-list table whose cells arrive one per line, with one
 * position repeated after a page break. Both layouts turn "m2" into "m²".
 */
package at.appmobile.k7converter.parser.heldfrancke;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.appmobile.k7converter.model.K7Document;
import at.appmobile.k7converter.model.K7Position;

import java.util.List;

import org.junit.jupiter.api.Test;

class HeldFranckeParserServiceTest {

    private final HeldFranckeParserService parser = new HeldFranckeParserService();

    @Test
    void readsUnitsWrittenWithDigitInK7Area() {
        // In the first position, quantity and unit follow on the line after the title; in the
        // second, they sit on the title line.
        K7Document document = parser.parse("lv.pdf", List.of(
                "HELD & FRANCKE Bau GmbH",
                "01.02.03.01. Humus abtragen",
                "maschinell 120,00 m2",
                "K 1001 Facharbeiter Erdbau 0,05 h 42,00 2,10 0,00 2,10",
                "Einheitspreis je m2 2,10 0,00 2,10",
                "Gesamtbetrag je 120,00 m2 252,00 0,00 252,00",
                "01.02.03.02. Humus andecken 80,00 m2",
                "K 1001 Facharbeiter Erdbau 0,05 h 42,00 2,10 0,00 2,10",
                "Einheitspreis je m2 2,10 0,00 2,10",
                "Gesamtbetrag je 80,00 m2 168,00 0,00 168,00"));

        K7Position split = document.getPositions().get(0);
        K7Position inline = document.getPositions().get(1);
        // The wrapped word is appended to the title with one space, and the quantity and unit are
        // cut from it.
        assertEquals("Humus abtragen maschinell", split.getTitle());
        assertEquals(List.of("m²", "m²"), List.of(split.getUnit(), inline.getUnit()));
        // The description ends before the quantity "0,05 h"; the numbers that follow are not part
        // of it.
        assertEquals("K 1001 Facharbeiter Erdbau", inline.getDetailRows().get(0).getDescription());
    }

    @Test
    void priceListPositionsKeepTheirOwnQuantity() {
        // Each table cell is a separate line: number, quantity with unit, title, "Z", then labour,
        // other, unit and total price, e.g. 120,00 × 5,90 = 708,00.
        K7Document document = parser.parse("lv.pdf", List.of(
                "HELD & FRANCKE Bau GmbH",
                "Positions-Nr. Positionstext Menge Einheit EP-Lohn EP-Sonstiges EP GP",
                "01.02.03.01", "120,00 m2", "Humus abtragen", "Z", "2,10", "3,80", "5,90", "708,00",
                // The same position repeated on the next page.
                "01.02.03.01", "120,00 m2",
                "01.02.03.02", "Schachtabdeckung versetzen", "4,00 Stk", "Z", "21,00", "180,00", "201,00", "804,00"));

        K7Position first = document.getPositions().get(0);
        K7Position second = document.getPositions().get(1);
        assertEquals("Humus abtragen", first.getTitle());
        // The repeated number with 120,00 m2 comes just before the second position and must not
        // change it: the first keeps 120,00 and the second keeps its own 4,00.
        assertEquals(List.of(120.0, 4.0), List.of(first.getQuantity(), second.getQuantity()));
        // "Stk" is left as written, while "m2" is normalised.
        assertEquals(List.of("m²", "Stk"), List.of(first.getUnit(), second.getUnit()));
    }
}
