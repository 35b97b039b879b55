/*
 * Checks that the factory picks a parser either from a marker in the file name or from a company
 * line in the text, and that when neither matches it throws an IllegalArgumentException naming the
 * file.
 */
package at.appmobile.k7converter.parser.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class K7ParserFactoryTest {

    private final K7ParserFactory factory = new K7ParserFactory();

    /**
     * The first four rows give a neutral text line, so only the file name can decide, and
     * "Strabag_LV.pdf" shows the match ignores letter case; the last four use the neutral name
     * "lv.pdf", so only the text decides.
     */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
            "Strabag_LV.pdf; Seite 1; STRABAG",
            "lv_held.pdf; Seite 1; HELD_FRANCKE",
            "swie_2024.pdf; Seite 1; SWIETELSKY",
            "porr.pdf; Seite 1; PORR",
            "lv.pdf; STRABAG AG; STRABAG",
            "lv.pdf; Held & Francke Bau GmbH; HELD_FRANCKE",
            "lv.pdf; Swietelsky AG; SWIETELSKY",
            "lv.pdf; PORR Bau GmbH; PORR"
    })
    void resolvesByFileNameOrText(String fileName, String line, String parserName) {
        assertEquals(parserName, factory.resolve(fileName, List.of(line)).getParserName());
    }

    @Test
    void throwsWhenNoParserAccepts() {
        // A company line that matches no profile, together with a neutral file name.
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                () -> factory.resolve("lv.pdf", List.of("Musterbau GmbH")));
        assertEquals("Kein Parser für Datei gefunden: lv.pdf", ex.getMessage());
    }
}
