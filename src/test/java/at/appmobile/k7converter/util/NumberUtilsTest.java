/*
 * Checks that parseFlexibleDecimal accepts either comma or point as the decimal separator, with
 * space or non-breaking space as grouping. It also checks that it returns null, without throwing,
 * for null, blank, unit-bearing or repeated-separator text.
 */
package at.appmobile.k7converter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.NullSource;
import org.junit.jupiter.params.provider.ValueSource;

class NumberUtilsTest {

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
            "1.234,56; 1234.56",
            "1,234.56; 1234.56",
            "12,5; 12.5",
            "-0,05; -0.05",
            "'1 056,00'; 1056.0",
            "'1\u00a0056,00'; 1056.0",
            "708; 708.0"
    })
    void readsGermanAndEnglishSeparators(String text, double expected) {
        // In both "1.234,56" and "1,234.56" the last separator is read as the decimal point,
        // giving 1234.56.
        assertEquals(expected, NumberUtils.parseFlexibleDecimal(text), 1e-9);
    }

    @ParameterizedTest
    @NullSource
    @ValueSource(strings = {"", "   ", "m³", "1.234.567", "1,2,3", "12 Stk"})
    void givesNullForUnreadableText(String text) {
        // Repeated separators, as in "1.234.567", give null too.
        assertNull(NumberUtils.parseFlexibleDecimal(text));
    }
}
