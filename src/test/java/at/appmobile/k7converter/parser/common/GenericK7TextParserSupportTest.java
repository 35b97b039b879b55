/*
 * Feeds the generic support a position whose first resource line is split over three text lines
 * and checks that each fragment is kept once as its own raw detail row, while the unit-price line
 * adds none.
 */
package at.appmobile.k7converter.parser.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.appmobile.k7converter.model.K7Position;

import java.util.List;

import org.junit.jupiter.api.Test;

class GenericK7TextParserSupportTest {

    @Test
    void unrebuiltPorrResourceKeepsItsLastFragmentOnce() {
        // The split resource "(Kd*2", "+1)/20" and the "Erdbau Lohn ..." line must not be joined
        // or repeated; the expected list has exactly four entries in input order.
        K7Position position = GenericK7TextParserSupport.parse("lv.pdf", List.of(
                "01.02.0101. Aushub Baugrube maschinell 120,00 m³",
                "K 1001 Facharbeiter (Kd*2",
                "+1)/20",
                "Erdbau Lohn Facharbeiter 0,05 h 42,00 2,10 0,00 2,50",
                "B 2003 Hydraulikbagger 0,04 h 95,00 0,00 3,80 3,80",
                "Einheitspreis je m³ 2,10 3,80 5,90"), "PORR").getPositions().get(0);

        assertEquals(List.of("K 1001 Facharbeiter (Kd*2", "+1)/20",
                        "Erdbau Lohn Facharbeiter 0,05 h 42,00 2,10 0,00 2,50",
                        "B 2003 Hydraulikbagger 0,04 h 95,00 0,00 3,80 3,80"),
                position.getDetailRows().stream().map(row -> row.getRawText()).toList());
    }
}
